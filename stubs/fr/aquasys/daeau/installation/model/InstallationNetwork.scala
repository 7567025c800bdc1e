// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.model

import anorm.{Macro, RowParser}
import play.api.libs.json.{Json, OFormat}

/** A network: its row in aep_reseaux (matter and nature are RESEAUX.MATIERE and RESEAUX.NATURE codes). */
case class InstallationNetwork(idStation: Option[Int], matter: Option[Int], nature: Option[Int], section: Option[Double], length: Option[Double])

object InstallationNetwork {
  implicit val format: OFormat[InstallationNetwork] = Json.format[InstallationNetwork]

  val parser: RowParser[InstallationNetwork] =
    Macro.parser[InstallationNetwork]("codeinstallation", "codematiere", "codenature", "section", "longueur")
}
