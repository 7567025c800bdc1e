/*
 * Answers a request for one cavity through the shared type-checked lookup. It reads the id from
 * the message and returns the installation, or a JSON error string; headers, module and user are
 * not read.
 */
package dao.installationTypes.cavity.controllers

import javax.inject.Inject

import dao.installationTypes.InstallationOfTypeController
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.InstallationTypeUtil
import play.api.libs.json.JsValue

/** Cavities are the installations of type cavity. */
class CavityController @Inject()(installationDao: InstallationDao, logUtil: LogUtil)
  extends InstallationOfTypeController(installationDao, logUtil, InstallationTypeUtil.CAVITY) {

  def getCavity(message: JsValue, headers: Map[String, Any], module: String, user: String): String = getOfType(message)
}
