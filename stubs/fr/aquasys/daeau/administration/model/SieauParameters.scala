// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.administration.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OFormat}

/** One row of the parameters table: a parameter name, its module and its value. */
case class SieauParameters(parameter: String, module: String, value: Option[String])

object SieauParameters {
  implicit val format: OFormat[SieauParameters] = Json.format[SieauParameters]

  val parser: RowParser[SieauParameters] =
    get[String]("parametre") ~ get[String]("module") ~ get[Option[String]]("valeur") map {
      case parameter ~ module ~ value => SieauParameters(parameter, module, value)
    }
}
