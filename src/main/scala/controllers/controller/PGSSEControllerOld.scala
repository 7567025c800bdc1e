/*
 * Serves PGSSE danger data: each handler validates its JSON message with play-json reads, calls
 * PGSSEDao and returns the result as a JSON string, or ErrorUtil error JSON when validation fails.
 * The logger and DAO are implicit constructor parameters, so they are in scope for any implicit
 * lookup in the class. Reads and writes come from the imported DangerManagerParams, DangerWithType
 * and CommonReadUtil members.
 */
package controllers.controller

import com.google.inject.Inject
import fr.aquasys.daeau.cms.domain.survey.danger.CmsDangerWithLinks
import fr.aquasys.daeau.installation.domain.pgsse.DangerManagerParams
import fr.aquasys.daeau.installation.domain.pgsse.DangerManagerParams._
import fr.aquasys.daeau.installation.itf.PGSSEDao
import fr.aquasys.daeau.installation.model.pgsse.DangerWithType._
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

class PGSSEControllerOld @Inject()(implicit logUtil : LogUtil, pgsseDao: PGSSEDao) {

  /**
   * Expects "situationDate" parsed with datetimeFormat plus "user" and "module" strings; all three
   * are required.
   */
  val situationDateAndUserAndModuleReads : Reads[(DateTime, String, String)] = (
    (JsPath \ "situationDate").read[DateTime](datetimeFormat) and
      (JsPath \ "user").read[String] and
      (JsPath \ "module").read[String]
    ).tupled

  def getPGSSEDangersWithType(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[DangerManagerParams].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate DangerManagerParams from path."),
      params => Json.toJson(pgsseDao.getDangersWithType(params)).toString()
    )}

  def getDangerWithId(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      id => Json.toJson(pgsseDao.getDangerWithId(id)).toString()
    )}

  def getPGSSEDangersWithLocation(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(DateTime, String, String)](situationDateAndUserAndModuleReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate situationDate from path."),
      situationDateAndUserAndModule =>
        situationDateAndUserAndModule match {case (situationDate : DateTime, user : String, module : String) =>
        Json.toJson(pgsseDao.getDangersWithLocation(situationDate, user, module)).toString()
      }
    )
  }

  def updateDanger(message : JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[CmsDangerWithLinks].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate CmsDangerWithLinks from path."),
      danger => Json.obj(
        "insert" -> pgsseDao.updateDanger(danger)).toString()
    )}

  def deleteDanger(message : JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      id => Json.obj("delete" -> pgsseDao.deleteDanger(id)).toString()
    )}
}
