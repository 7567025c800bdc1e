// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.pumping

import fr.aquasys.daeau.installation.domain.description.{DescriptionLinks, InstallationDescription}
import play.api.libs.json._

/** A pumping station: its id, its description and the lists of its PumpingLinks. */
case class PumpingWithLinks(idStation: Int, description: InstallationDescription, links: DescriptionLinks)

object PumpingWithLinks {
  implicit val format: OFormat[PumpingWithLinks] = InstallationDescription.typeFormat[PumpingWithLinks, Int](
    (__ \ "idStation").format[Int], PumpingWithLinks.apply, t => (t.idStation, t.description, t.links))
}

case class PumpingLinks(idStation: Int, links: DescriptionLinks)

object PumpingLinks {
  implicit val format: OFormat[PumpingLinks] = DescriptionLinks.linksFormat[PumpingLinks](PumpingLinks.apply, l => (l.idStation, l.links))
}
