// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.model.pgsse

import anorm.{RowParser, ~}
import anorm.SqlParser.get
import dao.pgsse.danger.Danger
import play.api.libs.json.{JsObject, Json, Writes}

/** A danger with the type of its installation (aep_installations.typeinstallation) when its site is one (site type 7). */
case class DangerWithType(danger: Danger, installationType: Option[Long])

object DangerWithType {
  implicit val dangerWithTypeWrites: Writes[DangerWithType] = Writes(d =>
    Danger.format.writes(d.danger).as[JsObject] ++ d.installationType.fold(Json.obj())(t => Json.obj("installationType" -> t)))

  /** The 26 danger columns first, then typeinstallation. */
  val parser: RowParser[DangerWithType] = (Danger.parser ~ get[Option[Long]]("typeinstallation")).map {
    case danger ~ installationType => DangerWithType(danger, installationType)
  }
}
