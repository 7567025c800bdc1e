package dao.installationTypes.referentials

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.territory.Activity
import javax.inject.Inject
import play.api.db.Database

/** The activity referential (activites) the industrial sites point to. */
@ImplementedBy(classOf[AnormActivityDao])
trait ActivityDao {
  def getAll: Seq[Activity]
}

class AnormActivityDao @Inject()(database: Database) extends ActivityDao {
  override def getAll: Seq[Activity] = database.withConnection { implicit c =>
    SQL"select code, libelle from activites order by code".as(Activity.parser.*)
  }
}
