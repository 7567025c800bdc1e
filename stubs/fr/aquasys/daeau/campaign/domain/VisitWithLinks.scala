// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.campaign.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** A visit of an installation (codesite) during a campaign: one row of campagnes_visites. */
case class VisitWithLinks(idVisit: Option[Long] = None,
                          idCampaign: Option[Long] = None,
                          idInstallation: Option[Long] = None,
                          visitDate: Option[DateTime] = None,
                          comment: Option[String] = None,
                          updateLogin: Option[String] = None,
                          updateDate: Option[DateTime] = None)

object VisitWithLinks {
  /** Read and written: the visit routes take it both ways. */
  implicit val accessibilitesWrites: Format[VisitWithLinks] = Json.format[VisitWithLinks]

  val parser: RowParser[VisitWithLinks] =
    get[Option[Long]]("idvisite") ~ get[Option[Long]]("codecampagne") ~ get[Option[Long]]("codesite") ~
      get[Option[DateTime]]("datevisite") ~ get[Option[String]]("commentaire") ~ get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") map {
      case idVisit ~ idCampaign ~ idInstallation ~ visitDate ~ comment ~ login ~ updateDate =>
        VisitWithLinks(idVisit, idCampaign, idInstallation, visitDate, comment, login, updateDate)
    }
}
