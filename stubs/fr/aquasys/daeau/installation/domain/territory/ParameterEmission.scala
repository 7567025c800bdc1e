// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.territory

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/** A parameter (pollutant) with its label and, when summed, its emission. */
case class ParameterEmission(parameterCode: String, label: Option[String], emission: Option[Double])

object ParameterEmission {
  implicit val writes: Writes[ParameterEmission] = Json.writes[ParameterEmission]

  val parser: RowParser[ParameterEmission] = get[String](1) ~ get[Option[String]](2) ~ get[Option[Double]](3) map {
    case code ~ label ~ emission => ParameterEmission(code, label, emission)
  }
}
