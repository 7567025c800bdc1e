package controllers.controller

import javax.inject.Inject

import dao.installation.STEPTerritoryDao
import dao.installationTypes.STEP.{STEPTableDao, STEPTableInput}
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.installation.domain.STEP.{STEPLinks, STEPWithLinks}
import fr.aquasys.daeau.installation.itf.InstallationSTEPDao
import fr.aquasys.daeau.installation.links.STEP.collectionBasins.{CollectionBasin, STEPCollectionBasinDao}
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.util.ErrorUtil._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.SieauFilteredTableLine

/**
  * Installation STEP controller
  */
class InstallationSTEPController @Inject()(installationSTEPDao: InstallationSTEPDao, logUtil: LogUtil,
                                           stepTerritoryDao: STEPTerritoryDao, stepCollectionBasinDao: STEPCollectionBasinDao,
                                           sieauParametersDao : SieauParametersDao, userStationDao : UserStationDao,
                                           stepTableDao: STEPTableDao) {
  val dataWithUser = (
    (JsPath \ "user").read[String] and
      (JsPath \ "data").read[STEPWithLinks]
    ).tupled
  val stepTableInputRead = (
    (JsPath \ "stepTableInput").read[STEPTableInput] and
      (JsPath \ "module").read[String]
    ).tupled
  val linksRead = (
    (JsPath \ "user").read[String] and
      (JsPath \ "links").read[STEPLinks]
    ).tupled
  val emissionsReads = (
    (JsPath \ "code").read[String] and
      (JsPath \ "activities").readNullable[Seq[String]] and
      (JsPath \ "basins").readNullable[Seq[Int]]
    ).tupled

  /**
    * service to get an installation step by its id
    * @return installation step found
    */
  def getInstallationSTEP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      errors => getJsonError(logUtil, "Can't validate id from path."),
      id => {
        installationSTEPDao.getWithLinks(id) match {
          case Some(step) => Json.toJson(step).toString
          case None => getJsonError(logUtil, "Can't find installation STEP.", 404)
        }
      }
    )
  }

  /**
    * service to update an installation step
    * @return number of updated step
    */
  def updateInstallationSTEP(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, STEPWithLinks)](dataWithUser).fold(
      errors => getJsonError(logUtil, "Can't validate installation STEP object from json input : " + errors),
      tuple => {
        installationSTEPDao.get(tuple._2.idStation) match {
          case None => Json.obj(
            "update" -> installationSTEPDao.insert(tuple._2, tuple._1),
            "insert" -> 0,
            "delete" -> 0
          ).toString()
          case Some(unit) =>
            Json.obj(
              "update" -> installationSTEPDao.update(tuple._2, tuple._1),
              "insert" -> 0,
              "delete" -> 0
            ).toString()
        }
      }
    )
  }

  /**
    * service to update an installation step links
    * @return number of updated step links
    */
  def updateSTEPLinks(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, STEPLinks)](linksRead).fold(
      errors => getJsonError(logUtil, "Can't validate STEP object from json input : " + errors),
      tuple => {
        installationSTEPDao.get(tuple._2.idStation) match {
          case None => getJsonError(logUtil, "Can't find installation STEP.", 404)
          case Some(unit) => Json.obj(
            "update" -> installationSTEPDao.updateLinks(tuple._2),
            "insert" -> 0,
            "delete" -> 0
          ).toString()
        }
      }
    )
  }

  /**
    * Get artisans emission by territorial unit, only where json parameter is found (None for all)
    * @return a sequence of emission by type
    */
  def getArtisansEmissions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Option[Seq[String]], Option[Seq[Int]])](emissionsReads).fold(
      errors => getJsonError(logUtil, "Can't validate STEP object from json input : " + errors),
      tuple => {
        Json.toJson(stepTerritoryDao.getArtisansEmissions(tuple._1, tuple._2, tuple._3)).toString
      }
    )
  }

  /**
    * Get industries emission by territorial unit, only where json parameter is found (None for all)
    * @return a sequence of emission by type
    */
  def getIndustriesEmissions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Option[Seq[String]], Option[Seq[Int]])](emissionsReads).fold(
      errors => getJsonError(logUtil, "Can't validate STEP object from json input : " + errors),
      tuple => {
        Json.toJson(stepTerritoryDao.getIndustriesEmissions(tuple._1, tuple._2, tuple._3)).toString
      }
    )
  }

  /**
    * Get domestic subscribers emission by territorial unit, only where json parameter is found (None for all)
    * @return a sequence of emission by type
    */
  def getDomesticSubscribersEmissions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[String](CommonReadUtil.codeReads).fold(
      errors => getJsonError(logUtil, "Can't validate STEP object from json input : " + errors),
      code => {
        Json.toJson(
          stepTerritoryDao.getDomesticSubscribersEmissions(code).map(tuple =>
            Json.obj(
              "parameterCode" -> tuple._1,
              "label" -> tuple._2,
              "emission" -> tuple._3
            )
          )
        ).toString
      }
    )
  }
  /**
    * Get STEP diagnosis by territorial unit, only where json parameter is found (None for all)
    * @return a sequence of diagnosis
    */
  def getSTEPTerritoryDiagnosis(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    message.validate[String](CommonReadUtil.codeReads).fold(
      errors => getJsonError(logUtil, "Can't validate STEP object from json input : " + errors),
      code => {
        Json.toJson(stepTerritoryDao.getSTEPTerritoryDiagnosis(code).map(tuple =>
          Json.obj(
            "stat" -> JsString(tuple._1.getOrElse("Inconnu")),
            "value" -> tuple._2
          ))).toString
      }
    )
  }

  /**
    * Get all basins
    * @return all basins
    */
  def getAllBasins(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Basins are serialized with their accessibility writes
    implicit val basinWrites: Writes[CollectionBasin] = CollectionBasin.accessibilitesWrites
    Json.toJson(stepCollectionBasinDao.getAllCollectionBasins()).toString
  }

  /**
    * Get paginated sorted filtered installation STEP
    * @return paginated sorted filtered installation STEP
    */
  def STEPTable(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(STEPTableInput, String)](stepTableInputRead).fold(
      errors => getJsonError(logUtil, "Can't parse STEP table input, " + errors.toString(), 400),
      {case(input, _) =>
        val operatorCode: Option[String] = sieauParametersDao.getString("contributorTypeOperator","SIEAU")
        val administratorCode: Option[String] = sieauParametersDao.getString("contributorTypeAdministrator","SIEAU")

        val allowStations = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_INSTALLATION, module)
        val allowedStations = CommonReadUtil.getAllowedStations(allowStations)

        val (sqlResults, nbElements) = allowedStations match {
          // Return no installation
          case StationTypeConstants.FORBIDEN =>
            (Nil, 0)
          // Return all installations
          case StationTypeConstants.ALL =>
            stepTableDao.getSTEPTable(input, administratorCode, operatorCode, Nil, StationTypeConstants.ALL)
          // Return a set of installations
          case _ =>
            val allowStationsId = allowStations.map(_.toInt)
            stepTableDao.getSTEPTable(input, administratorCode, operatorCode, allowStationsId)
        }

        SieauFilteredTableLine.generateJson(sqlResults, input.searchValue,
          input.forceLoad, input.previewSize, nbElements)
      }
    )
  }
}
