package controllers.controller

import javax.inject.Inject

import fr.aquasys.daeau.installation.domain.pumping.{PumpingLinks, PumpingWithLinks}
import fr.aquasys.daeau.installation.itf.InstallationPumpingDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
  * installation pumping controller
  * @param installationPumpingDao installation pumping dao
  * @param logUtil log util
  */
class InstallationPumpingController @Inject() (installationPumpingDao: InstallationPumpingDao, logUtil: LogUtil) {

  /**
    * get a installationPumping
    * @param message json message
    * @param headers headers
    * @param module module
    * @param user user
    * @return
    */
  def getInstallationPumping(message:JsValue, headers:Map[String, Any], module:String, user:String):String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      id => {
        installationPumpingDao.getWithLinks(id) match {
          case Some(installationPumping) => Json.toJson(installationPumping).toString()
          case None => ErrorUtil.getJsonError(logUtil, "Can't find installation Pumping.", 404)
        }
      }
    )
  }

  /**
   * The "user" field must be present for validation to pass, even though updateInstallationPumping
   * ignores its value.
   */
  val dataWithUser: Reads[(String, PumpingWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "data").read[PumpingWithLinks]
    ).tupled

  /**
    * Update a pumping
    * @param message json message
    * @param headers headers
    * @param module module
    * @param user user
    * @return
    */
  def updateInstallationPumping(message:JsValue, headers:Map[String, Any], module:String, user:String): String = {
    message.validate(dataWithUser)
      .fold(
        error => ErrorUtil.getJsonError(logUtil, s"Can't validate installation Pumping object from json input : $error"),
        {case (_, pumping) => {
          // Acts as an upsert keyed by idStation: a missing pumping is inserted, an existing one
          // updated, both as the method's user parameter.
          installationPumpingDao.get(pumping.idStation) match {
            // The insert result is returned under "update"; "insert" and "delete" are always 0
            // here.
            case None =>
              Json.obj(
                "update" -> installationPumpingDao.insert(pumping, user),
                "insert" -> 0,
                "delete" -> 0
              ).toString
            case _ =>
              Json.obj(
                "update" -> installationPumpingDao.update(pumping, user),
                "insert" -> 0,
                "delete" -> 0
              ).toString
          }
        }}
      )
  }

  val linksRead: Reads[(String, PumpingLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "links").read[PumpingLinks]
    ).tupled

  /**
    * Update an installation pumping links
    * @param message json message
    * @param headers headers
    * @param module module
    * @param user user
    * @return
    */
  def updatePumpingLinks(message:JsValue, headers:Map[String, Any], module:String, user:String): String = {
    message.validate(linksRead)
      .fold(
          error => ErrorUtil.getJsonError(logUtil, s"Can't validate Pumping object from json input : $error"),
          {case (user, linksPumping) =>
            // Links are only written for an existing pumping; unlike the pumping update, nothing
            // is created and a 404 error is returned.
            installationPumpingDao.get(linksPumping.idStation) match {
              case None =>
                ErrorUtil.getJsonError(logUtil, "Can't find installation Pumping.", 404)
              case _ =>
                Json.obj(
                  "update" -> installationPumpingDao.updateLinks(linksPumping),
                  "insert" -> 0,
                  "delete" -> 0
                ).toString
            }
          }
      )
  }
}
