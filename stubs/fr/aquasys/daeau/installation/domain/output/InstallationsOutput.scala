// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** An installation as lists show it, with its current administrator and operator. */
case class InstallationsOutput(id: Long, code: Option[String], name: Option[String], installationType: Option[Int],
                               townCode: Option[String], x: Option[Double], y: Option[Double], projection: Option[Int],
                               status: Option[Int], administratorId: Option[Long], administratorName: Option[String],
                               operatorId: Option[Long], operatorName: Option[String]) {
  def toStringLight: String = Json.toJson(this).toString
}

object InstallationsOutput {
  implicit val format: Format[InstallationsOutput] = Json.format[InstallationsOutput]

  val parser: RowParser[InstallationsOutput] =
    get[Long]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[Int]]("typeinstallation") ~ get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~ get[Option[Int]]("statut") ~
      get[Option[Long]]("administratorid") ~ get[Option[String]]("administratorname") ~
      get[Option[Long]]("operatorid") ~ get[Option[String]]("operatorname") map {
      case id ~ code ~ name ~ t ~ town ~ x ~ y ~ projection ~ status ~ admId ~ admName ~ opId ~ opName =>
        InstallationsOutput(id, code, name, t, town, x, y, projection, status, admId, admName, opId, opName)
    }
}
