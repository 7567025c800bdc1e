/*
 * Handles JSON messages that read, create or update an installation lifting record and its links
 * through InstallationLiftingDao, and returns JSON strings. Each handler validates the message
 * first and turns a validation failure into an error JSON through ErrorUtil. The two write
 * handlers look up the existing record by idStation before writing, then report the result in an
 * update/insert/delete object. The headers and module parameters are not read, and the write
 * handlers shadow the user parameter with the user taken from the message.
 */
package controllers.controller

import javax.inject.Inject

import fr.aquasys.daeau.installation.domain.lifting.{LiftingWithLinks, LiftingLinks}
import fr.aquasys.daeau.installation.itf.InstallationLiftingDao
import fr.aquasys.rabbitmq.util.{LogUtil, ErrorUtil}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.json.{JsPath, Reads, Json, JsValue}
import play.api.libs.functional.syntax._

import CommonReadUtil._

class InstallationLiftingController @Inject()(installationLiftingDao: InstallationLiftingDao,
                                              logUtil: LogUtil) {
  /**
   * Reads the submitting user and the lifting body into a tuple, so a message missing either field
   * fails validation.
   */
  val dataWithUser = (
    (JsPath \ "user").read[String] and
    (JsPath \ "data").read[LiftingWithLinks]
  ).tupled

  def getInstallationLifting(message: JsValue, headers : Map[String, Any], module : String, user : String) = {
    // The message itself must be a bare integer id, such as 12, not an object that wraps it.
    message.validate[Int].fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate id from path."),
      id => installationLiftingDao.getWithLinks(id) match {
        case Some(lifting) => Json.toJson(lifting).toString
        case None => ErrorUtil.getJsonError(logUtil, s"Can't find installation lifting.", 404)
      }
    )
  }

  def updateInstallationLifting(message: JsValue, headers : Map[String, Any], module : String, user : String) = {
    message.validate(dataWithUser).fold(
        error => ErrorUtil.getJsonError(logUtil, s"Can't validate installation lifting object from json input : " + error),
        {case (user, lifting) => {
          installationLiftingDao.getWithLinks(lifting.idStation) match {
            // When no lifting exists for idStation, the insert result is still reported under
            // "update" with "insert" left at 0, so callers get the same key from either branch.
            case None =>
              Json.obj(
                "update" -> installationLiftingDao.insert(lifting),
                "insert" -> 0,
                "delete" -> 0
              ).toString()
            case Some(oldLifting) =>
              Json.obj(
                "update" -> installationLiftingDao.update(lifting),
                "insert" -> 0,
                "delete" -> 0
              ).toString()
          }
        }}
    )
  }

  val linksRead: Reads[(String, LiftingLinks)] = (
    (JsPath \ "user").read[String] and
    (JsPath \ "links").read[LiftingLinks]
  ).tupled

  def updateLiftingLinks(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate(linksRead).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Can't validate lifting object from json input : " + error),
      { case (user, links) =>
        installationLiftingDao.getWithLinks(links.idStation) match {
          case None =>
            // Unlike the update handler, this one never creates a record: a lifting that is not
            // found gives a 404 error.
            ErrorUtil.getJsonError(logUtil, s"Can't find installation lifting.", 404)
          case Some(oldLifting) =>
            Json.obj(
              "update" -> installationLiftingDao.updateLinks(links),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
        }
      }
    )
  }
}
