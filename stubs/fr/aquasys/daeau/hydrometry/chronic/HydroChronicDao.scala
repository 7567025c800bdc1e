// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.hydrometry.chronic

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/** A measure of a hydrometry station (table hydrometrie_mesures), of a data type. */
case class HydroMeasure(hydroId: Int, date: DateTime, value: Option[Double], dataType: Int)

@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  /** The latest measure of each station and data type given. */
  def getLastMeasures(hydroIds: Seq[Int], dataTypes: Seq[Int]): Seq[HydroMeasure]
}

class AnormHydroChronicDao @Inject()(database: Database) extends HydroChronicDao {
  override def getLastMeasures(hydroIds: Seq[Int], dataTypes: Seq[Int]): Seq[HydroMeasure] =
    if (hydroIds.isEmpty || dataTypes.isEmpty) Nil
    else database.withConnection { implicit c =>
      SQL"""select distinct on (codestation, typemesure) codestation, datemesure, valeur, typemesure from hydrometrie_mesures
            where codestation in ($hydroIds) and typemesure in ($dataTypes) order by codestation, typemesure, datemesure desc"""
        .as((get[Int]("codestation") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") ~ get[Int]("typemesure")).map {
          case id ~ date ~ value ~ dataType => HydroMeasure(id, date, value, dataType)
        }.*)
    }
}
