// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.agri_mobile.survey.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** An installation with its location. */
case class InstallationWithGeo(id: Long, code: Option[String], name: Option[String], installationType: Option[Int],
                               townCode: Option[String], x: Option[Double], y: Option[Double], projection: Option[Int])

object InstallationWithGeo {
  implicit val format: Format[InstallationWithGeo] = Json.format[InstallationWithGeo]

  val parser: RowParser[InstallationWithGeo] =
    get[Long]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[Int]]("typeinstallation") ~ get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") map {
      case id ~ code ~ name ~ t ~ town ~ x ~ y ~ projection => InstallationWithGeo(id, code, name, t, town, x, y, projection)
    }
}
