// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.campaign.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Writes}

/** A campaign an installation belongs to (campagnes_sites), with its visit there if one was made. */
case class InstallationVisit(idCampaign: Long, idInstallation: Long, idVisit: Option[Long], visitDate: Option[DateTime])

object InstallationVisit {
  val accessibilitesWrites: Writes[InstallationVisit] = Json.writes[InstallationVisit]

  val parser: RowParser[InstallationVisit] =
    get[Long]("codecampagne") ~ get[Long]("codesite") ~ get[Option[Long]]("idvisite") ~ get[Option[DateTime]]("datevisite") map {
      case idCampaign ~ idInstallation ~ idVisit ~ visitDate => InstallationVisit(idCampaign, idInstallation, idVisit, visitDate)
    }
}
