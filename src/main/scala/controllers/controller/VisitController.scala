/*
 * Handles JSON messages about campaign visits. Each public method validates the message against a
 * Reads, calls the visit or installation DAOs, and returns a JSON string, or an error JSON from
 * ErrorUtil when validation fails. Reads use the accessibilitesWrites formats to serialise visits.
 * The combined update runs the visit, installation and type-specific updates in one database
 * transaction and reports their summed row counts. No method reads the headers or module
 * parameters.
 */
package controllers.controller

import com.google.inject.Inject
import dao.installation.domain.input.VisitAndInstallation
import fr.aquasys.daeau.campaign.domain.{InstallationVisit, VisitWithLinks}
import fr.aquasys.daeau.campaign.itf.VisitDao
import fr.aquasys.daeau.installation.itf._
import fr.aquasys.daeau.installation.itf.borehole.InstallationBoreholeDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

class VisitController @Inject()(
                                 database: Database,
                                 visitDao: VisitDao,
                                 installationDao: InstallationDao,
                                 boreholeDao: InstallationBoreholeDao,
                                 installationCaptureDao: InstallationCaptureDao,
                                 installationLiftingDao: InstallationLiftingDao,
                                 installationPumpingDao: InstallationPumpingDao,
                                 installationSTEPDao: InstallationSTEPDao,
                                 installationTankDao: InstallationTankDao,
                                 installationTreatmentDao: InstallationTreatmentDao,
                                 logUtil: LogUtil
                               ) {
  /**
   * Both idInstallation and idCampaign must be present as Long values; a missing or non-numeric
   * field fails validation.
   */
  val idInstallationAndCampaign: Reads[(Long, Long)] = (
    (JsPath \ "idInstallation").read[Long] and
      (JsPath \ "idCampaign").read[Long]
    ).tupled

  def getVisit(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idInstallationAndCampaign).fold(
      error =>
        ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      idInstallationAndCampaign => {
        val (idInstallation, idCampaign) = idInstallationAndCampaign
        // The DAO takes the campaign first, the reverse of the tuple order. For example,
        // {"idInstallation":5,"idCampaign":2} calls getVisit(2, 5).
        Json.toJson(visitDao.getVisit(idCampaign, idInstallation))(VisitWithLinks.accessibilitesWrites).toString()
      }
    )
  }

  /**
   * VisitWithLinks.accessibilitesWrites is passed here as the reader, so the same value writes
   * visits in getVisit and reads them here.
   */
  val dataWithIdVisitAndUser: Reads[(Long, String, VisitWithLinks)] = (
    (JsPath \ "idVisit").read[Long] and
      (JsPath \ "user").read[String] and
      (JsPath \ "visit").read[VisitWithLinks](VisitWithLinks.accessibilitesWrites)
    ).tupled

  def updateVisit(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(dataWithIdVisitAndUser).fold(
      error =>
        ErrorUtil.getJsonError(logUtil, s"Can't id and visit from json input : $error"),
      idUserAndVisit => {
        // The user taken from the message shadows the method's user parameter, so the DAO receives
        // the message's user.
        val (idVisit, user, visit) = idUserAndVisit
        // Only the DAO's update count is reported; insert and delete are always 0.
        Json.obj(
          "update" -> visitDao.updateVisit(idVisit, user, visit),
          "insert" -> 0,
          "delete" -> 0).toString()
      })
  }


  val idInstallation: Reads[Long] = (JsPath \ "idInstallation").read[Long]

  def getInstallationVisits(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idInstallation).fold(
      error =>
        ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      idInstallation => {
        // Json.toJson picks up this implicit Writes to serialise the DAO's result.
        implicit val installationVisitWrites: Writes[InstallationVisit] = InstallationVisit.accessibilitesWrites
        Json.toJson(visitDao.getInstallationVisits(idInstallation)).toString()
      }
    )
  }

  def updateVisitAndInstallation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[VisitAndInstallation].fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate VisitAndInstallation from path." + error),
      params => database.withTransaction { implicit c =>
        val updateVisit: Int =
          visitDao.updateVisitWC(params.idVisit, params.user, params.visit)

        val updateInstallation: Int =
          installationDao.updateWC(params.installation)

        // Each optional installation type is updated only when present and adds 0 otherwise. For
        // example, a borehole and a tank that each update one row give 2.
        val updateInstallationType: Int =
          (if (params.borehole.isDefined) boreholeDao.updateWC(params.borehole.get) else 0) +
            (if (params.capture.isDefined) installationCaptureDao.updateWC(params.capture.get) else 0) +
            (if (params.lifting.isDefined) installationLiftingDao.updateWC(params.lifting.get) else 0) +
            (if (params.pumping.isDefined) installationPumpingDao.updateWC(params.pumping.get) else 0) +
            (if (params.step.isDefined) installationSTEPDao.updateWC(params.step.get) else 0) +
            (if (params.tank.isDefined) installationTankDao.updateWC(params.tank.get) else 0) +
            (if (params.treatment.isDefined) installationTreatmentDao.updateWC(params.treatment.get) else 0)

        // The update figure is the sum of all affected rows. For example, 1 visit row, 1
        // installation row and 2 type rows give "update": 4.
        Json.obj(
          "update" -> (updateVisit + updateInstallation + updateInstallationType),
          "insert" -> 0,
          "delete" -> 0).toString()
      })
  }
}
