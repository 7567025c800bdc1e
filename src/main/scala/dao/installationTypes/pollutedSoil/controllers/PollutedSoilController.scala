/*
 * Answers polluted soil requests through the shared type-checked reads. A request returns either
 * one soil, by the id in the message, or every installation of that type, each as a JSON string or
 * an error string.
 */
package dao.installationTypes.pollutedSoil.controllers

import javax.inject.Inject

import dao.installationTypes.InstallationOfTypeController
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.InstallationTypeUtil
import play.api.libs.json.JsValue

/** Polluted soils are the installations of type polluted soil. */
class PollutedSoilController @Inject()(installationDao: InstallationDao, logUtil: LogUtil)
  extends InstallationOfTypeController(installationDao, logUtil, InstallationTypeUtil.POLLUTED_SOIL) {

  def getPollutedSoil(message: JsValue, headers: Map[String, Any], module: String, user: String): String = getOfType(message)

  /**
   * Needs nothing from the request: message, headers, module and user are not read.
   */
  def getPollutedSoils(message: JsValue, headers: Map[String, Any], module: String, user: String): String = getAllOfType
}
