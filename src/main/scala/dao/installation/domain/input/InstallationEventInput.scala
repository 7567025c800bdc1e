/*
 * JSON readers for creating an installation event. They read either the event alone or the event
 * wrapped with its user. Only code is required. The dates and the hour are read with the shared
 * datetime format.
 */
package dao.installation.domain.input

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** A new event of the installation `code`; its number is given at insert. */
case class InstallationEventInput(code: Long,
                                  eventDate: Option[DateTime] = None,
                                  ns: Option[Double] = None,
                                  comment: Option[String] = None,
                                  eventHour: Option[DateTime] = None,
                                  contactCode: Option[Int] = None,
                                  campaignCode: Option[Int] = None,
                                  diagnostic: Option[Int] = None,
                                  diagnosticDeadline: Option[DateTime] = None,
                                  updateLogin: Option[String] = None,
                                  eventType: Option[String] = None,
                                  campaignType: Option[Int] = None)

object InstallationEventInput {
  implicit val reads: Reads[InstallationEventInput] = Json.reads[InstallationEventInput]

  /** (event, user), as the create route sends them. */
  val installationEventCreateReads: Reads[(InstallationEventInput, String)] =
    ((JsPath \ "event").read[InstallationEventInput] and (JsPath \ "user").read[String]).tupled
}
