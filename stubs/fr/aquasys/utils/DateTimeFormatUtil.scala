// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

/** Dates travel as epoch milliseconds. */
object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format(
    Reads.LongReads.map(new DateTime(_)),
    Writes(d => JsNumber(d.getMillis)))

  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    Reads.optionNoError(datetimeFormat),
    Writes(_.map(datetimeFormat.writes).getOrElse(JsNull)))
}
