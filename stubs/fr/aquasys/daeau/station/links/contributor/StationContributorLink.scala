// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.station.links.contributor

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** A contributor (intervenant) linked to a station, from lien_installations_intervenants. */
case class StationContributorLink(idStation: Long, contributorCode: Long, startDate: Option[DateTime] = None,
                                  endDate: Option[DateTime] = None, contributorType: Option[Int] = None,
                                  internalReference: Option[String] = None)

object StationContributorLink {
  implicit val format: Format[StationContributorLink] = Json.format[StationContributorLink]

  val parser: RowParser[StationContributorLink] =
    get[Long]("codeinstallation") ~ get[Long]("codeintervenant") ~ get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~ get[Option[Int]]("typeintervenant") ~ get[Option[String]]("referenceinterne") map {
      case id ~ code ~ start ~ end ~ contributorType ~ ref => StationContributorLink(id, code, start, end, contributorType, ref)
    }
}
