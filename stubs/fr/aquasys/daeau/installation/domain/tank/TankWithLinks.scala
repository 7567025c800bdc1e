// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.tank

import fr.aquasys.daeau.installation.domain.description.{DescriptionLinks, InstallationDescription}
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** A tank: its id, its inst_reservoir_gc columns (typereservoir, nbcuves), its description and the lists of its TankLinks. */
case class TankWithLinks(idStation: Int, tankType: Option[Int], nbTanks: Option[Int], description: InstallationDescription,
                         links: DescriptionLinks)

object TankWithLinks {
  implicit val format: OFormat[TankWithLinks] = InstallationDescription.typeFormat[TankWithLinks, (Int, Option[Int], Option[Int])](
    ((__ \ "idStation").format[Int] and (__ \ "tankType").formatNullable[Int] and (__ \ "nbTanks").formatNullable[Int]).tupled,
    { case ((id, tankType, nbTanks), d, l) => TankWithLinks(id, tankType, nbTanks, d, l) },
    t => ((t.idStation, t.tankType, t.nbTanks), t.description, t.links))
}

case class TankLinks(idStation: Int, links: DescriptionLinks)

object TankLinks {
  implicit val format: OFormat[TankLinks] = DescriptionLinks.linksFormat[TankLinks](TankLinks.apply, l => (l.idStation, l.links))
}
