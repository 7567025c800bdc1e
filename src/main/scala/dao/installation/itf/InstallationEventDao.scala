/*
 * Declares the data access operations for installation events: listing all events, fetching them
 * for one or several installations, finding, inserting, updating and deleting an event identified
 * by station and event id, and fetching campaign events for a user. Guice binds the trait to the
 * Anorm implementation unless another binding is given.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormInstallationEventDao
import dao.installation.domain.input.InstallationEventInput
import dao.installation.domain.output.InstallationEventOutput
import fr.aquasys.daeau.installation.domain.InstallationEvent

@ImplementedBy(classOf[AnormInstallationEventDao])
trait InstallationEventDao {
  def getAll(): Seq[InstallationEventOutput]
  def getEventsByInstallation(code: Long) : Seq[InstallationEvent]
  def getEventsByInstallations(stationIds: Seq[Long]) : Seq[InstallationEvent]
  def insert(event: InstallationEventInput, user: String): (Int, Int)
  def find(idStation: Long, eventId: Int): Option[InstallationEvent]
  def update(event: InstallationEvent, user: String): Int
  def delete(idStation: Long, eventId: Int): Int

  def getCampaignEvent(campaignId: Double, user: String): Seq[InstallationEvent]
}
