// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** A catchment supply area (aire d'alimentation de captage), from table aac. */
case class AAC(code: String, name: Option[String])

object AAC {
  implicit val format: Format[AAC] = Json.format[AAC]

  val parser: RowParser[AAC] = get[String]("code") ~ get[Option[String]]("nom") map { case code ~ name => AAC(code, name) }
}
