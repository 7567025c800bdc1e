// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.station.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, OWrites}

/** An event of a piezometry, hydrometry or pluviometry station: one row of that family's events table. */
case class StationEvent(stationId: Long, number: Int, date: Option[DateTime], comment: Option[String], eventType: Option[String])

object StationEvent {
  implicit val writes: OWrites[StationEvent] = Json.writes[StationEvent]

  val parser: RowParser[StationEvent] =
    get[Long]("idstation") ~ get[Int]("numero") ~ get[Option[DateTime]]("dateevenement") ~ get[Option[String]]("commentaires") ~
      get[Option[String]]("type") map {
      case stationId ~ number ~ date ~ comment ~ eventType => StationEvent(stationId, number, date, comment, eventType)
    }
}
