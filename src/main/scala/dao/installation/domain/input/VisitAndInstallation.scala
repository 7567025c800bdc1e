/*
 * Reads as JSON a visit saved together with its installation and the type records it changed.
 * idVisit, user, the visit and the installation are required. Each type record is an Option, so
 * one request may carry none, one or several of them.
 */
package dao.installation.domain.input

import fr.aquasys.daeau.campaign.domain.VisitWithLinks
import fr.aquasys.daeau.installation.domain.BoreholeWithLinks
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.daeau.installation.domain.STEP.STEPWithLinks
import fr.aquasys.daeau.installation.domain.capture.CaptureWithLinks
import fr.aquasys.daeau.installation.domain.lifting.LiftingWithLinks
import fr.aquasys.daeau.installation.domain.pumping.PumpingWithLinks
import fr.aquasys.daeau.installation.domain.tank.TankWithLinks
import fr.aquasys.daeau.installation.domain.treatment.TreatmentWithLinks
import play.api.libs.json.{Json, Reads}

/** A visit made by `user`, with the installation and the type records it changed, saved together. */
case class VisitAndInstallation(idVisit: Long,
                                user: String,
                                visit: VisitWithLinks,
                                installation: InstallationWithLinks,
                                borehole: Option[BoreholeWithLinks],
                                capture: Option[CaptureWithLinks],
                                lifting: Option[LiftingWithLinks],
                                pumping: Option[PumpingWithLinks],
                                step: Option[STEPWithLinks],
                                tank: Option[TankWithLinks],
                                treatment: Option[TreatmentWithLinks])

object VisitAndInstallation {
  /**
   * Json.reads needs a Reads in scope for each field type. A missing type record reads as None.
   */
  implicit val reads: Reads[VisitAndInstallation] = Json.reads[VisitAndInstallation]
}
