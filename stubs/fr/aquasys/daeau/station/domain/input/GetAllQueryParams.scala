// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.station.domain.input

import play.api.libs.json.{Format, Json}

/** Query options of a station list read. */
case class GetAllQueryParams(lightMode: Option[Boolean] = None)

object GetAllQueryParams {
  implicit val format: Format[GetAllQueryParams] = Json.format[GetAllQueryParams]
}
