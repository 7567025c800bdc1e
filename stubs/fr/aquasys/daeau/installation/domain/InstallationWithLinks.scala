// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.installation.model.Installation
import fr.aquasys.daeau.station.links.contributor.StationContributorLink
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/** An installation with the lists of InstallationLinks; id is None for a new one. */
case class InstallationWithLinks(id: Option[Long] = None,
                                 code: Option[String] = None,
                                 name: Option[String] = None,
                                 installationType: Option[Int] = None,
                                 townCode: Option[String] = None,
                                 address: Option[String] = None,
                                 x: Option[Double] = None,
                                 y: Option[Double] = None,
                                 projection: Option[Int] = None,
                                 creationDate: Option[DateTime] = None,
                                 stateCode: Option[Int] = None,
                                 exploitationCode: Option[Int] = None,
                                 receptionDate: Option[DateTime] = None,
                                 declarationNumber: Option[Double] = None,
                                 floodZone: Option[Boolean] = None,
                                 dataOrigin: Option[String] = None,
                                 jobExecutionId: Option[Long] = None,
                                 status: Option[Int] = None,
                                 sectorId: Option[Long] = None,
                                 contactCode: Option[Int] = None,
                                 link_contributors: Option[Seq[StationContributorLink]] = None) {
  def this(i: Installation, link_contributors: Option[Seq[StationContributorLink]]) = this(Some(i.id), i.code, i.name,
    i.installationType, i.townCode, i.address, i.x, i.y, i.projection, i.creationDate, i.stateCode, i.exploitationCode,
    i.receptionDate, i.declarationNumber, i.floodZone, i.dataOrigin, i.jobExecutionId, i.status, i.sectorId, i.contactCode,
    link_contributors)
}

object InstallationWithLinks {
  implicit val format: Format[InstallationWithLinks] = Jsonx.formatCaseClass[InstallationWithLinks]
}
