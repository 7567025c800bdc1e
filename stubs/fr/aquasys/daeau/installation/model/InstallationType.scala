// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** One row of aep_installations_types. */
case class InstallationType(code: Int, label: Option[String] = None)

object InstallationType {
  implicit val format: Format[InstallationType] = Json.format[InstallationType]

  val parser: RowParser[InstallationType] = get[Int]("typeinstallation") ~ get[Option[String]]("libelle") map {
    case code ~ label => InstallationType(code, label)
  }
}
