/*
 * Serves message-based requests for installation networks: reading one by id, saving one, and
 * building a network table limited to the stations a user may see. Each method takes a JSON
 * message plus headers, module and user, and returns a JSON string that holds either the result or
 * an error built by ErrorUtil. The table path reads contributor type codes from parameters and
 * resolves the user's allowed stations. It then queries the network table DAO and formats the rows
 * through SieauFilteredTableLine.
 */
package controllers.controller

import javax.inject.Inject

import dao.installationTypes.network.dao.NetworkTableDao
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.installation.itf.InstallationNetworkDao
import fr.aquasys.daeau.installation.model.InstallationNetwork
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.json._
import play.api.libs.functional.syntax._
import fr.aquasys.utils.CommonReadUtil._
import fr.aquasys.constants.StationTypeConstants
import dao.installationTypes.network.model.NetworkTableInput
import _root_.util.SieauFilteredTableLine

class InstallationNetworkController @Inject()(installationNetworkDao: InstallationNetworkDao,
                                              sieauParametersDao : SieauParametersDao,
                                              networkDao: NetworkTableDao,
                                              userStationDao: UserStationDao,
                                              logUtil: LogUtil) {
  /**
   * Reads a JSON object with a "user" string and a "data" network into a (user, network) tuple.
   */
  val dataWithUser = ((__ \ "user").read[String] and
    (__ \ "data").read[InstallationNetwork])tupled

  /**
   * Pairs the table query parameters with the "module" string as (input, module).
   */
  val networkTableInput = ((__ \ "networkTableInput").read[NetworkTableInput] and
    (__ \ "module").read[String]) tupled

  def getInstallationNetwork(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // When the id can't be read, the error is returned without the explicit status code that the
    // not-found case passes.
    message.validate(idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      id => {
        installationNetworkDao.get(id) match {
          case Some(network) => Json.toJson(network).toString
          case None => ErrorUtil.getJsonError(logUtil, "Can't find installation Network.", 404)
        }
      }
    )
  }

  def updateInstallationNetwork(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(dataWithUser).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate installation Network object from json input : " + error),
      userAndNetwork => {
        // Chooses insert or update by whether a record already exists for the network's idStation.
        installationNetworkDao.get(userAndNetwork._2.idStation.get) match {
          case None => {
            // Both branches report their result under "update" and leave "insert" and "delete" at
            // 0, so callers get the same response shape either way.
            Json.obj(
              "update" -> installationNetworkDao.insert(userAndNetwork._2, userAndNetwork._1),
              "insert" -> 0,
              "delete" -> 0
            ).toString
          }
          case _ => {
            Json.obj(
              "update" -> installationNetworkDao.update(userAndNetwork._2, userAndNetwork._1),
              "insert" -> 0,
              "delete" -> 0
            ).toString
          }
        }
      }
    )
  }

  def networkTable(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {

    message.validate(networkTableInput).fold(
      errors => ErrorUtil.getJsonError(logUtil, "Can't parse installation table input, " + errors.toString(), 400),
      input => {
        val operatorCode = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
        val administratorCode = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU")

        // input._2 is the module read from the message body, not this method's module parameter.
        val allowStations = userStationDao.getAvailableStation(user,
          StationTypeConstants.TYPE_STATION_INSTALLATION, input._2)
        val allowedStations: String = getAllowedStations(allowStations)

        // A forbidden marker gives an empty result with count 0 and skips the query. ALL queries
        // with no id filter, and any other value restricts the query to the listed station ids.
        val (sqlResults, nbElements) = if (StationTypeConstants.FORBIDEN == allowedStations) {
          (Nil, 0)
        } else if (StationTypeConstants.ALL == allowedStations) {
          networkDao.getNetworkTable(input._1, administratorCode, operatorCode, Nil, StationTypeConstants.ALL)
        } else {
          val allowStationsIds: Seq[Int] = allowStations.map {
            x => x.toInt
          }
          networkDao.getNetworkTable(input._1, administratorCode, operatorCode, allowStationsIds)
        }

        // The input's search value, force-load flag and preview size shape the returned JSON,
        // along with the element count.
        SieauFilteredTableLine.generateJson(sqlResults, input._1.searchValue, input._1.forceLoad,
          input._1.previewSize, nbElements)
      }
    )
  }
}
