// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.utils

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object EventUtil {
  /** (event number, station id, addresses to send the event to). */
  val eventIdAndStationIdAndEmailRead: Reads[(Int, Int, Seq[String])] = (
    (JsPath \ "eventId").read[Int] and (JsPath \ "stationId").read[Int] and (JsPath \ "emails").read[Seq[String]]
    ).tupled
}
