/*
 * Serves flow obstruction requests: each method reads a JSON message and returns a JSON string,
 * either the DAO result or an error built by ErrorUtil. Input is validated first, and a parse
 * failure returns its error text, with code 400 where one is given. The table method first narrows
 * the query to the stations the user may see. The update method inserts or updates depending on
 * whether the record carries an id.
 */
package dao.installationTypes.flowObstruction.controllers

import javax.inject.Inject

import dao.installationTypes.flowObstruction.dao.FlowObstructionDao
import dao.installationTypes.flowObstruction.model.{FlowObstruction, FlowObstructionTableInput}
import fr.aquasys.constants.StationTypeConstants._
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.SieauFilteredTableLine

class FlowObstructionController @Inject() (flowObstructionDao: FlowObstructionDao,
                                           userStationDao: UserStationDao,
                                           logUtil: LogUtil) {

  /**
   * Reads an object with "flowObstructionTableInput" and "module" into a pair, e.g.
   * {"flowObstructionTableInput": {...}, "module": "X"} gives (input, "X").
   */
  val flowObstructionTableInput = (__ \ "flowObstructionTableInput").read[FlowObstructionTableInput] and
    (__ \ "module").read[String] tupled

  def getAllFlowObstruction(message: JsValue, headers: Map[String, Any],
                            module : String, user : String) : String = {
    Json.toJson(flowObstructionDao.getAll).toString
  }

  def getFlowObstruction(message: JsValue, headers: Map[String, Any],
                         module : String, user : String) : String = {
    // A malformed id gives 400, while a valid id with no stored record gives 404.
    message.validate(CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get flow obstruction id, " + error, 400),
      id => flowObstructionDao.get(id) match {
        case Some(result) => Json.toJson(result).toString()
        case None => ErrorUtil.getJsonError(logUtil, "Can't find flow obstruction", 404)
      }
    )
  }

  def flowObstructionTable(message: JsValue, headers: Map[String, Any],
                           module : String, user : String) : String = {
    message.validate[(FlowObstructionTableInput, String)](flowObstructionTableInput).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't parse flow obstruction table input, " + error.toString, 400),
      params => {
        val (input, stationModule) = params
        // Stations are looked up under the installation station type, using the module from the
        // message body rather than the method's module parameter.
        val allowStations = userStationDao.getAvailableStation(user, TYPE_STATION_INSTALLATION, stationModule)
        val allowedStations = CommonReadUtil.getAllowedStations(allowStations)

        // FORBIDEN returns an empty table with a count of 0 and no query. ALL passes an empty id
        // list plus the ALL flag. Otherwise each station string is converted with toInt, which
        // throws on a non-numeric value.
        val (sqlResults, nbElements) = allowedStations match {
          case FORBIDEN => (List(), 0)
          case ALL => flowObstructionDao.getFlowObstructionTable(input, List[Int](), ALL)
          case _ => {
            val allowStationsIds = allowStations.map(allowStation => allowStation.toInt)
            flowObstructionDao.getFlowObstructionTable(input, allowStationsIds)
          }
        }
        // The DAO's total count goes in alongside the rows, together with the input's search
        // value, force-load flag and preview size.
        SieauFilteredTableLine.generateJson(sqlResults, input.searchValue,
          input.forceLoad, input.previewSize, nbElements)
      }
    )
  }

  def updateFlowObstruction(message: JsValue, headers: Map[String, Any],
                            module : String, user : String) : String = {
    message.validate[FlowObstruction].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate installation flow obstruction " +
        "object from json input : " + error),
      flowObstruction => flowObstruction.id match {
        case None => Json.obj(
          "insert" -> flowObstructionDao.insert(flowObstruction),
          "update" -> 0,
          "delete" -> 0).toString
        case Some(_) => Json.obj(
          "update" -> flowObstructionDao.update(flowObstruction),
          "insert" -> 0,
          "delete" -> 0).toString
      }
    )
  }

}
