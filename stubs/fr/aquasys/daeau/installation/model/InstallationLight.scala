// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** The few columns of an installation a list needs. */
case class InstallationLight(id: Long, code: Option[String], name: Option[String], installationType: Option[Int],
                             townCode: Option[String], x: Option[Double], y: Option[Double], projection: Option[Int]) {
  def toStringLight: String = Json.toJson(this).toString
}

object InstallationLight {
  implicit val format: Format[InstallationLight] = Json.format[InstallationLight]

  val parser: RowParser[InstallationLight] =
    get[Long]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[Int]]("typeinstallation") ~ get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") map {
      case id ~ code ~ name ~ t ~ town ~ x ~ y ~ projection => InstallationLight(id, code, name, t, town, x, y, projection)
    }
}
