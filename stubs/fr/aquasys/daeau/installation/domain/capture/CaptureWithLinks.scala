// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.capture

import fr.aquasys.daeau.installation.domain.description.{DescriptionLinks, InstallationDescription}
import play.api.libs.json._

/** A capture station: its id, its description and the lists of its CaptureLinks. */
case class CaptureWithLinks(idStation: Int, description: InstallationDescription, links: DescriptionLinks)

object CaptureWithLinks {
  implicit val format: OFormat[CaptureWithLinks] = InstallationDescription.typeFormat[CaptureWithLinks, Int](
    (__ \ "idStation").format[Int], CaptureWithLinks.apply, t => (t.idStation, t.description, t.links))
}

case class CaptureLinks(idStation: Int, links: DescriptionLinks)

object CaptureLinks {
  implicit val format: OFormat[CaptureLinks] = DescriptionLinks.linksFormat[CaptureLinks](CaptureLinks.apply, l => (l.idStation, l.links))
}
