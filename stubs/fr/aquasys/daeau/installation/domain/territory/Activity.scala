// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.territory

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/** An activity of the referential (activites) the industrial sites point to. */
case class Activity(code: String, label: Option[String])

object Activity {
  implicit val writes: Writes[Activity] = Json.writes[Activity]

  val parser: RowParser[Activity] = get[String]("code") ~ get[Option[String]]("libelle") map {
    case code ~ label => Activity(code, label)
  }
}
