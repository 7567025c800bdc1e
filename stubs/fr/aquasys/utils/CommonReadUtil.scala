// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.utils

import fr.aquasys.constants.StationTypeConstants
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/** Readers shared by the controllers; none is implicit. */
object CommonReadUtil {
  def idReads(): Reads[Int] = (JsPath \ "id").read[Int]

  val userReads: Reads[String] = (JsPath \ "user").read[String]

  val userModuleReads: Reads[(String, String)] = ((JsPath \ "user").read[String] and (JsPath \ "module").read[String]).tupled

  val idsRead: Reads[Seq[Long]] = (JsPath \ "ids").read[Seq[Long]]

  val codeReads: Reads[String] = (JsPath \ "code").read[String]

  /** FORBIDEN for no station, ALL when every station is allowed, else LIMITED: the entries are the allowed ids. */
  def getAllowedStations(allowStations: Seq[String]): String =
    if (allowStations.contains(StationTypeConstants.ALL)) StationTypeConstants.ALL
    else if (allowStations.isEmpty) StationTypeConstants.FORBIDEN
    else "LIMITED"
}
