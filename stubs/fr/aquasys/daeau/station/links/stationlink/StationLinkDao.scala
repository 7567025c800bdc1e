// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.station.links.stationlink

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, INSTALLATION, PIEZOMETRY, PLUVIOMETRY, StationTypeCode}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormStationLinkDao])
trait StationLinkDao {
  /** The stations linked to the station of this code and type; a link whose station is not found is left out. */
  def get(code: String, stationType: Int): Seq[StationLinkDetailed]
}

class AnormStationLinkDao @Inject()(database: Database) extends StationLinkDao {
  override def get(code: String, stationType: Int): Seq[StationLinkDetailed] = database.withConnection { implicit c =>
    // Links hold station codes; the linked station's id comes from the table of its type.
    SQL"""select l.typestation, l.idstation, l.typestationliee, l.idstationliee,
                 coalesce(i.codeinstallation, p.id, h.id, pl.id) as idliee
          from lien_stations l
            left join aep_installations i on l.typestationliee = ${StationTypeCode(INSTALLATION)} and i.identifiant = l.idstationliee
            left join stations_piezometrie p on l.typestationliee = ${StationTypeCode(PIEZOMETRY)} and p.code = l.idstationliee
            left join stations_hydrometrie h on l.typestationliee = ${StationTypeCode(HYDROMETRY)} and h.code = l.idstationliee
            left join stations_pluviometrie pl on l.typestationliee = ${StationTypeCode(PLUVIOMETRY)} and pl.code = l.idstationliee
          where l.typestation = $stationType and l.idstation = $code
          order by l.typestationliee, l.idstationliee"""
      .as((SqlParser.get[Int]("typestation") ~ SqlParser.get[String]("idstation") ~ SqlParser.get[Int]("typestationliee") ~ SqlParser.get[String]("idstationliee") ~
        SqlParser.get[Option[Long]]("idliee")).*)
      .collect { case sType ~ sCode ~ linkedType ~ linkedCode ~ Some(linkedId) =>
        val typeName = StationTypeCode.collectFirst { case (name, `linkedType`) => name.toLowerCase }.getOrElse("")
        StationLinkDetailed(sType, sCode, linkedType, typeName, linkedCode, linkedId)
      }
  }
}
