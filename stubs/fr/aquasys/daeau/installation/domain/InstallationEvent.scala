// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** One row of evenements_installations: an event of an installation (code), numbered by numero. */
case class InstallationEvent(code: Long,
                             number: Int,
                             date: Option[DateTime] = None,
                             ns: Option[Double] = None,
                             comment: Option[String] = None,
                             eventHour: Option[DateTime] = None,
                             contactCode: Option[Int] = None,
                             campaignCode: Option[Int] = None,
                             diagnostic: Option[Int] = None,
                             diagnosticDeadline: Option[DateTime] = None,
                             updateLogin: Option[String] = None,
                             updateDate: Option[DateTime] = None,
                             eventType: Option[String] = None,
                             campaignType: Option[Int] = None)

object InstallationEvent {
  implicit val format: OFormat[InstallationEvent] = Json.format[InstallationEvent]

  val parser: RowParser[InstallationEvent] =
    get[Long]("codeinstallation") ~ get[Int]("numero") ~ get[Option[DateTime]]("dateevenement") ~ get[Option[Double]]("ns") ~
      get[Option[String]]("commentaires") ~ get[Option[DateTime]]("heureevenement") ~ get[Option[Int]]("codecontact") ~
      get[Option[Int]]("codecampagne") ~ get[Option[Int]]("diagnostique") ~ get[Option[DateTime]]("dateecheance") ~
      get[Option[String]]("loginmaj") ~ get[Option[DateTime]]("datemaj") ~ get[Option[String]]("type") ~ get[Option[Int]]("typecampagne") map {
      case code ~ number ~ date ~ ns ~ comment ~ hour ~ contact ~ campaign ~ diagnostic ~ deadline ~ login ~ updateDate ~ eventType ~ campaignType =>
        InstallationEvent(code, number, date, ns, comment, hour, contact, campaign, diagnostic, deadline, login, updateDate, eventType, campaignType)
    }

  /** The installation whose events are asked for. */
  val idRead: Reads[Long] = (JsPath \ "code").read[Long]

  /** (installation, event number). */
  val installationEventReads: Reads[(Long, Int)] = ((JsPath \ "code").read[Long] and (JsPath \ "number").read[Int]).tupled

  /** (event, user), as the update route sends them. */
  val installationEventUpdateReads: Reads[(InstallationEvent, String)] =
    ((JsPath \ "event").read[InstallationEvent] and (JsPath \ "user").read[String]).tupled
}
