// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain

import fr.aquasys.daeau.station.links.contributor.StationContributorLink
import play.api.libs.json.{Format, Json}

/** The links of an installation; a list given replaces the stored one. */
case class InstallationLinks(idStation: Long, link_contributors: Option[Seq[StationContributorLink]] = None)

object InstallationLinks {
  implicit val format: Format[InstallationLinks] = Json.format[InstallationLinks]
}
