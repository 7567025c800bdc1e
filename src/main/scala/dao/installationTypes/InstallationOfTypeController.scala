/*
 * Serves the shared reads for installation types that have no record of their own. Each answer is
 * a JSON string holding either the installations or an error built by ErrorUtil, never a thrown
 * error for bad input. Subclasses fix the type and call getOfType with the request message, or
 * getAllOfType. An installation not of that type is treated as absent.
 */
package dao.installationTypes

import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.json._

/** Reads the installations of one type, for the types that have no record of their own (cavities, polluted soils). */
abstract class InstallationOfTypeController(installationDao: InstallationDao, logUtil: LogUtil, installationType: Int) {

  protected def getOfType(message: JsValue): String = {
    // A message without a readable id gives a 400 error string. A known id of another type is
    // filtered out before the match, so it gets the same 404 as an unknown id.
    message.validate(CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get installation id, " + error, 400),
      id => installationDao.get(id).filter(_.installationType.contains(installationType)) match {
        case Some(installation) => Json.toJson(installation).toString
        case None => ErrorUtil.getJsonError(logUtil, s"Can't find installation $id of type $installationType", 404)
      }
    )
  }

  protected def getAllOfType: String =
    // Loads every light installation and filters by type in memory.
    Json.toJson(installationDao.getAllLight(None).filter(_.installationType.contains(installationType))).toString
}
