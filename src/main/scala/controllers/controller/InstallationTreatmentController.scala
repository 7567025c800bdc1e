/*
 * Reads and saves a station's installation treatment: each handler parses its JSON message, calls
 * InstallationTreatmentDao and returns a JSON string, turning validation failures and missing
 * treatments into ErrorUtil error JSON. The update handler first looks up the current treatment by
 * station id to choose between insert and update.
 */
package controllers.controller

import javax.inject.Inject

import fr.aquasys.daeau.installation.domain.treatment.TreatmentWithLinks
import fr.aquasys.daeau.installation.itf.InstallationTreatmentDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json._

class InstallationTreatmentController @Inject()(
  installationTreatmentDao : InstallationTreatmentDao,
  logUtil : LogUtil
){
  /**
   * Both a "user" string and a "data" object in TreatmentWithLinks format are required; a message
   * missing either fails validation.
   */
  val dataWithUser : Reads[(String, TreatmentWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "data").read[TreatmentWithLinks](TreatmentWithLinks.format)
    ).tupled

  def getInstallationTreatment(message : JsValue, headers : Map[String, Any], module : String, user : String) : String  = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      id => installationTreatmentDao.get(id) match {
        case Some(treatment) => Json.toJson(treatment)(TreatmentWithLinks.format).toString()
        // An unknown id gives an error with status 404.
        case None => ErrorUtil.getJsonError(logUtil, "Can't find installation Treatment.", 404)
      })
  }

  def updateInstallationTreatment(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, TreatmentWithLinks)](dataWithUser).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate installation Treatment object from json input : $error"),
      userAndTreatment => (userAndTreatment match {case (_, treatment : TreatmentWithLinks) =>
        // the station has no treatment yet: insert it, otherwise update the existing one
        installationTreatmentDao.get(treatment.idStation) match {
          // Both branches put the DAO result under "update" with "insert" and "delete" fixed at 0,
          // so new and existing treatments answer in one shape.
          case None => Json.obj("update" -> installationTreatmentDao.insert(treatment, user), "insert" -> 0, "delete" -> 0)
          case Some(actual) =>
            Json.obj("update" -> installationTreatmentDao.update(treatment, user), "insert" -> 0, "delete" -> 0)
        }
      }).toString())
  }
}
