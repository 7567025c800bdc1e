/*
 * Answers JSON messages that read or write installation captures and their links, and each handler
 * returns a JSON string. Every handler first validates the message against a Reads, and a failed
 * validation returns an error JSON instead. A valid message then goes to getWithLinks, which
 * checks whether a capture exists for the id or station. A read returns the capture or a 404
 * error, a capture update creates the capture if it is missing, and a links update acts only on an
 * existing capture.
 */
package controllers.controller

import javax.inject.Inject

import fr.aquasys.daeau.installation.domain.capture.{CaptureLinks, CaptureWithLinks}
import fr.aquasys.daeau.installation.itf.InstallationCaptureDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class InstallationCaptureController @Inject
  (installationCaptureDao : InstallationCaptureDao, logUtil : LogUtil) {

  def getInstallationCapture(message : JsValue, headers: Map[String, Any], module: String, user: String) : String =
    // The error detail is dropped here, so the client only learns that the id was invalid.
    message.validate(CommonReadUtil.idReads).fold(error =>
      ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      id =>
        installationCaptureDao.getWithLinks(id) match {
          case Some(capture) => Json.toJson(capture).toString()
          case None => ErrorUtil.getJsonError(logUtil, "Can't find installation capture.", 404)
    })

  /**
   * The message must have both a "user" string and a "data" object; a message missing either one
   * fails validation.
   */
  val dataWithUser : Reads[(String, CaptureWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "data").read[CaptureWithLinks]
    ).tupled

  def updateInstallationCapture(message : JsValue, headers: Map[String, Any], module: String, user: String) : String =
    message.validate(dataWithUser).fold(error =>
      ErrorUtil.getJsonError(logUtil, "Can't validate installation capture object from json input : " + error),
      dataReadWithUser => {
        // This user comes from the message body and shadows the method's user parameter.
        val (user, captureRead) = dataReadWithUser
        installationCaptureDao.getWithLinks(captureRead.idStation) match {
          case Some(capture) =>
            // "insert" and "delete" are always 0, so a caller must read the row count from
            // "update".
            Json.obj(
              "update" -> installationCaptureDao.update(captureRead),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
          case None =>
            // A capture not yet stored is inserted, its count still reported under "update"
            Json.obj(
              "update" -> installationCaptureDao.insert(captureRead),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
        }
      }
    )

  val linksRead : Reads[(String, CaptureLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "links").read[CaptureLinks]
    ).tupled

  /**
   * No return type is declared, but both branches give a String.
   */
  def updateCaptureLinks(message : JsValue, headers : Map[String, Any], module : String, user : String) =
    message.validate(linksRead).fold(error =>
      ErrorUtil.getJsonError(logUtil, "Can't validate capture object from json input : " + error),
    input => {
        val (user, links) = input
        installationCaptureDao.getWithLinks(links.idStation) match {
          case Some(capture) =>
            Json.obj(
              "update" -> installationCaptureDao.updateLinks(links),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
          // Unlike a capture update, missing links never create a capture, so the result is a 404
          // error.
          case _ => ErrorUtil.getJsonError(logUtil, "Can't find installation capture.", 404)
        }
      }
    )
}
