// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.administration.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.administration.model.SieauParameters
import javax.inject.Inject
import play.api.db.Database

import scala.util.Try

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def get(parameter: String): Option[SieauParameters]
  def getString(parameter: String, module: String): Option[String]
  def getInt(parameter: String): Option[Int]
  def getAll(): Seq[SieauParameters]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  override def get(parameter: String): Option[SieauParameters] = database.withConnection { implicit c =>
    SQL"select * from parametres where parametre = $parameter limit 1".as(SieauParameters.parser.singleOpt)
  }

  override def getString(parameter: String, module: String): Option[String] = database.withConnection { implicit c =>
    SQL"select * from parametres where parametre = $parameter and module = $module".as(SieauParameters.parser.singleOpt).flatMap(_.value)
  }

  override def getInt(parameter: String): Option[Int] = get(parameter).flatMap(_.value).flatMap(v => Try(v.trim.toInt).toOption)

  override def getAll(): Seq[SieauParameters] = database.withConnection { implicit c =>
    SQL"select * from parametres order by parametre".as(SieauParameters.parser.*)
  }
}
