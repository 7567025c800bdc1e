package dao.installation.domain.situation

import fr.aquasys.daeau.installation.domain.InstallationEvent
import fr.aquasys.daeau.station.domain.StationEvent
import play.api.libs.json.{Json, OWrites}

/** The events of an installation and of the stations linked to it, by family; each list is always written. */
case class InstallationEventsLinks(installation: Seq[InstallationEvent],
                                   piezometry: Seq[StationEvent],
                                   hydrometry: Seq[StationEvent],
                                   pluviometry: Seq[StationEvent])

object InstallationEventsLinks {
  implicit val writes: OWrites[InstallationEventsLinks] = Json.writes[InstallationEventsLinks]
}
