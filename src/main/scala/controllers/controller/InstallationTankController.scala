/*
 * Handles JSON messages about installation tanks and sample tanks, returning a JSON string for
 * each request. Most handlers validate the incoming message with one of the Reads fields, call a
 * DAO and serialise its result, or return the error string built by ErrorUtil when validation or
 * lookup fails. The update handlers first look the tank up by its idStation with getWithLinks, and
 * the answer decides between insert, update or a 404. The table handler combines parameter lookups
 * with the stations the user may see to limit which tank rows the table DAO returns.
 */
package controllers.controller

import javax.inject.Inject

import dao.installationTypes.Tank.{TankTableDao, TankTableInput}
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.{SampleTankDao, SampleTankWithLinks}
import fr.aquasys.daeau.installation.domain.tank.{TankLinks, TankWithLinks}
import fr.aquasys.daeau.installation.itf.InstallationTankDao
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.SieauFilteredTableLine
import fr.aquasys.utils.CommonReadUtil.idReads
import fr.aquasys.utils.CommonReadUtil.getAllowedStations

class InstallationTankController @Inject()(installationTankDao: InstallationTankDao,
                                           sampleTankDao: SampleTankDao,
                                           sieauParametersDao: SieauParametersDao,
                                           logUtil: LogUtil,
                                           userStationDao: UserStationDao,
                                           tankTableDao: TankTableDao) {

  /**
   * Needs both a "user" string and a "data" object; if either is missing or malformed, validation
   * fails and the caller gets the error branch.
   */
  val dataWithUser: Reads[(String, TankWithLinks)] = {
    (
      (JsPath \ "user").read[String] and
        (JsPath \ "data").read[TankWithLinks](TankWithLinks.format)).tupled
  }

  /**
   * The "module" read here is taken from the message body, not from the handler's module
   * parameter.
   */
  val tankTableInput: Reads[(TankTableInput, String)] = {
    ((JsPath \ "tankTableInput").read[TankTableInput](TankTableInput.format) and
      (JsPath \ "module").read[String]).tupled
  }


  def getAllAgriTanks(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    // Returns every sample tank from the DAO, with no validation or station filtering.
    Json.toJson(sampleTankDao.getAll).toString()
  }

  /**
   * Reads the nested "tank" object using SampleTankWithLinks.accessibilitesWrites as the format.
   */
  val readTank: Reads[SampleTankWithLinks] = (JsPath \ "tank").read[SampleTankWithLinks](SampleTankWithLinks.accessibilitesWrites)
  def createAgriTank(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    // The validation error detail is dropped here; only a fixed message is returned.
    message.validate[SampleTankWithLinks](readTank).fold(
      error => ErrorUtil.getJsonError(logUtil,"Can't validate json from path."),
      tank => Json.obj(
        "id" -> sampleTankDao.createInstallationTank(tank)
      ).toString()
    )
  }

  def getInstallationTank(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil,"Can't validate id from path."),
      id => installationTankDao.getWithLinks(id) match {
        case Some(tank) => Json.toJson(tank).toString()
        case _ => ErrorUtil.getJsonError(logUtil,"Can't find installation tank.", 404)
      }
    )
  }

  def updateInstallationTank(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(String, TankWithLinks)](dataWithUser).fold(
      error => ErrorUtil.getJsonError(logUtil,s"Can't validate installation tank object from json input : $error"),
      tankRead => {
        val (user, tank) = tankRead
        // Existence decides the operation: an unknown idStation is inserted and a known one is
        // updated. Either way, the DAO result goes under the "update" key while "insert" and
        // "delete" stay 0.
        installationTankDao.getWithLinks(tank.idStation) match {
          case None =>
            Json.obj(
              "update" -> installationTankDao.insert(tank),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
          case _ =>
            Json.obj(
              "update" -> installationTankDao.update(tank),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
        }
      }
    )
  }

  val linksRead: Reads[(String, TankLinks)] = {
    (
      (JsPath \ "user").read[String] and
        (JsPath \ "links").read[TankLinks](TankLinks.format)).tupled
  }

  def updateTankLinks(message: JsValue, headers : Map[String, Any], module : String, user : String): String = {
    message.validate[(String, TankLinks)](linksRead).fold(
      error => ErrorUtil.getJsonError(logUtil,s"Can't validate tank object from json input : $error"),
      input => {
        val (user, links) = input
        // Unlike the tank update, links for an unknown station are not created; they get a 404.
        installationTankDao.getWithLinks(links.idStation) match {
          case None => ErrorUtil.getJsonError(logUtil,"Can't find installation tank.", 404)
          case _ =>
            Json.obj(
              "update" -> installationTankDao.updateLinks(links),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
        }
      }
    )
  }

  def tankTable(message: JsValue, headers : Map[String, Any], module : String, user : String) : String = {
    message.validate[(TankTableInput, String)](tankTableInput).fold(
      error => ErrorUtil.getJsonError(logUtil,s"Can't parse Tank table input, $error", 400),
      params => {
        // This module, from the JSON body, shadows the method parameter and is the one used for
        // the station lookup below, while user stays the method parameter.
        val (input, module) = params
        // Both codes are optional and are read under the "SIEAU" key; a missing setting is passed
        // to the DAO as None.
        val operatorCode : Option[String] = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
        val administratorCode : Option[String] = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU")
        val allowStations = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_INSTALLATION, module)

        val allowedStations = getAllowedStations(allowStations)
        // There are three cases. FORBIDEN returns an empty list with a count of 0 and makes no
        // query. ALL queries with an empty id list plus the ALL flag. Any other result restricts
        // the query to the allowed station ids, converted from strings to Int.
        val (sqlResults, nbElements) = if(StationTypeConstants.FORBIDEN == allowedStations)
          (List(), 0)
        else if(StationTypeConstants.ALL == allowedStations)
          tankTableDao.getTankTable(input, administratorCode, operatorCode, List(), StationTypeConstants.ALL)
        else {
          val allowStationsIds : Seq[Int] = allowStations.map(_.toInt)
          tankTableDao.getTankTable(input, administratorCode, operatorCode, allowStationsIds)
        }

        // The rows and the total count are wrapped together with the search value, forceLoad and
        // previewSize from the input.
        SieauFilteredTableLine.generateJson(sqlResults, input.searchValue, input.forceLoad, input.previewSize, nbElements)
      }
    )
  }
}
