// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.STEP

import fr.aquasys.daeau.installation.links.STEP.collectionBasins.CollectionBasin
import play.api.libs.json.{Format, Json}

/** The links of a STEP: its collection basins (None leaves them as they are). */
case class STEPLinks(idStation: Int, link_basins: Option[Seq[CollectionBasin]] = None)

object STEPLinks {
  implicit val format: Format[STEPLinks] = Json.format[STEPLinks]
}
