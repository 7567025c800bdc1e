// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.treatment

import fr.aquasys.daeau.installation.domain.description.{DescriptionLinks, InstallationDescription}
import play.api.libs.json._

/** A treatment station: its id, its description and its description lists. */
case class TreatmentWithLinks(idStation: Int, description: InstallationDescription, links: DescriptionLinks)

object TreatmentWithLinks {
  implicit val format: OFormat[TreatmentWithLinks] = InstallationDescription.typeFormat[TreatmentWithLinks, Int](
    (__ \ "idStation").format[Int], TreatmentWithLinks.apply, t => (t.idStation, t.description, t.links))
}
