// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.lifting

import fr.aquasys.daeau.installation.domain.description.{DescriptionLinks, InstallationDescription}
import play.api.libs.json._

/** A lifting station: its id, its description and the lists of its LiftingLinks. */
case class LiftingWithLinks(idStation: Int, description: InstallationDescription, links: DescriptionLinks)

object LiftingWithLinks {
  implicit val format: OFormat[LiftingWithLinks] = InstallationDescription.typeFormat[LiftingWithLinks, Int](
    (__ \ "idStation").format[Int], LiftingWithLinks.apply, t => (t.idStation, t.description, t.links))
}

case class LiftingLinks(idStation: Int, links: DescriptionLinks)

object LiftingLinks {
  implicit val format: OFormat[LiftingLinks] = DescriptionLinks.linksFormat[LiftingLinks](LiftingLinks.apply, l => (l.idStation, l.links))
}
