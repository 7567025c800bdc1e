// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.territory

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads, Writes}

/** An emission declared by an establishment (inst_emissions) for a parameter, with the establishment's main activity. */
case class EmissionByActivity(idInstallation: Long, name: Option[String], activityCode: Option[String],
                              parameterCode: String, emission: Option[Double])

object EmissionByActivity {
  implicit val writes: Writes[EmissionByActivity] = Json.writes[EmissionByActivity]

  /** (parameter code, activity code) */
  val codeCategActivityRead: Reads[(String, String)] =
    ((JsPath \ "code").read[String] and (JsPath \ "categActivity").read[String]).tupled

  val parser: RowParser[EmissionByActivity] =
    get[Long](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[String](4) ~ get[Option[Double]](5) map {
      case id ~ name ~ activity ~ parameter ~ emission => EmissionByActivity(id, name, activity, parameter, emission)
    }
}
