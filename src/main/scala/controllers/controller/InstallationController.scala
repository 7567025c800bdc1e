/*
 * Handles installation requests. Most handlers validate the JSON message with a Play Reads, call
 * one of the injected DAOs and return the result as a JSON string. When validation fails, the
 * handler logs and returns {"error":400} or an ErrorUtil error. Several read handlers first get
 * the user's station rights from userStationDao.getAvailableStation.
 * CommonReadUtil.getAllowedStations sorts those rights into FORBIDEN, ALL or a list of id strings,
 * and the handler then returns nothing, everything or only the listed ids.
 * getInstallationSituation is the most involved handler: it compares each installation's latest
 * linked hydrometry measure with a threshold measure and the configured alert age to pick a
 * situation level. The Reads vals hold no mutable state, so handlers can be called in any order.
 */
package controllers.controller

import dao.installation.domain.situation.{InstallationMeasure, InstallationSituation, InstallationThreshold}
import dao.installation.domain._
import dao.installation.itf._
import dao.installation.model.LinkedStation
import dao.installationTypes.flowObstruction.model.AlertFilter
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.agri_mobile.survey.domain.InstallationWithGeo
import fr.aquasys.daeau.campaign.domain.VisitWithLinks
import fr.aquasys.daeau.campaign.itf.VisitDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.installation.domain.output.InstallationsOutput
import fr.aquasys.daeau.installation.domain.{InstallationLinks, InstallationWithLinks}
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.installation.itf.borehole.InstallationBoreholeDao
import fr.aquasys.daeau.installation.model._
import fr.aquasys.daeau.station.domain.input.GetAllQueryParams
import fr.aquasys.daeau.station.links.contributor.{StationContributorLink}
import fr.aquasys.daeau.station.links.stationlink.{StationLinkDao, StationLinkDetailed}
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.{CommonReadUtil, InstallationTypeUtil, StationTypeUtil}
import fr.aquasys.utils.StringUtil.stringify
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.SieauFilteredTableLine

import scala.util.Try

/**
 * Constructor parameters are declared implicit, so every injected DAO and logUtil is also
 * available as an implicit value inside the class body; the class extends Producer.
 */
@Singleton
class InstallationController @Inject()(implicit installationDao: InstallationDao,
                                       linkedStationDao: LinkedStationDao,
                                                       installationAnalysisDao: InstallationAnalysisDao,
                                       installationBoreholeDao : InstallationBoreholeDao,
                                       installationTableDao : InstallationTableDao,
                                       userStationDao : UserStationDao,
                                       sieauParametersDao: SieauParametersDao,
                                       visitDao: VisitDao,
                                       stationLinkDao: StationLinkDao,
                                       hydroChronicDao : HydroChronicDao,
                                       logUtil: LogUtil,
                                       stepImportDao: STEPImportDao,
                                       tankImportDao: TankImportDao,
                                       treatmentImportDao: TreatmentImportDao,
                                       pumpingImportDao: PumpingImportDao,
                                       liftingImportDao: LiftingImportDao) extends Producer{

  /**
   * Reads the (user, optional queryParams, module) tuple for getInstallation; the module is
   * required, and a missing queryParams object becomes None instead of a validation error.
   */
  val installationParamsUserReads: Reads[(String, Option[GetAllQueryParams], String)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "queryParams").readNullable[GetAllQueryParams] and
      (JsPath \ "module").read[String]
    ).tupled

  /**
   * Shared by getInstallationByIds and getInstallationAnalysisByIds; "withLinks" may be absent and
   * then reads as None, which both callers treat as false.
   */
  val installationIdsReads: Reads[(String, Seq[Long], Option[Boolean], String)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "installationIds").read[Seq[Long]] and
      (JsPath \ "withLinks").readNullable[Boolean] and
      (JsPath \ "module").read[String]
    ).tupled

  /**
   * Reads the installation id as a Long for getInstallationWithId, unlike the Int ids read through
   * Installation.idRead elsewhere.
   */
  val idAndUserRead: Reads[(Long, String, String)] = (
    (JsPath \ "id").read[Long] and
    (JsPath \ "user").read[String] and
    (JsPath \ "module").read[String]
    ).tupled

  /**
   * Pairs the table filter input with the module used for the rights lookup in installationTable.
   */
  val installationTableInputRead: Reads[(InstallationTableInput, String)] = (
    (JsPath \ "installationTableInput").read[InstallationTableInput] and
      (JsPath \ "module").read[String]
    ).tupled

  /**
    * Get all installation from user and station allowed in user rights
    * @param message Json with the user and query params (GetAllQueryParams)
    * @return All installation as Json
    */
  def getInstallation(message : JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Rights are looked up for the user argument of the handler; the user read into ._1 is not
    // consulted, while the module in ._3 is passed to the rights lookup.
    val installationInput = message.validate[(String, Option[GetAllQueryParams], String)](installationParamsUserReads)
    installationInput.fold(
      error => {
        logUtil.error("Error validate Json to get all installations :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        // Light mode is on only when queryParams exists and its lightMode is Some(true); a missing
        // queryParams, a missing flag or false all select the full output.
        val lightMode = installationInput._2.isDefined && installationInput._2.get.lightMode.isDefined && installationInput._2.get.lightMode.get
        val allowStations = userStationDao.getAvailableStation(user,
          StationTypeConstants.TYPE_STATION_INSTALLATION, installationInput._3)
        // Both contributor type codes are passed only to getAll; the light path does not use them.
        val operatorCode = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
        val administratorCode = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU")

        (CommonReadUtil.getAllowedStations(allowStations) match {
          // Keeps the same Left/Right shape as the other cases, so a forbidden user gets "[]" in
          // either mode.
          case StationTypeConstants.FORBIDEN =>
            if(lightMode) Left(Nil) else Right(Nil)
          // ALL means no id restriction, so only the query params reach the DAO.
          case StationTypeConstants.ALL =>
            if(lightMode) Left(installationDao.getAllLight(installationInput._2))
            else Right(installationDao.getAll(installationInput._2, None, administratorCode, operatorCode))
          case _ =>
            // Otherwise the rights are a list of station id strings, converted to Long and passed
            // as the id filter.
            val allowStationsIds: Option[Seq[Long]] = Some(allowStations.map(_.toLong))
            if(lightMode) Left(installationDao.getAllLight(installationInput._2, allowStationsIds))
            else Right(installationDao.getAll(installationInput._2, allowStationsIds, administratorCode, operatorCode))
        })
        match {
          // Light rows are serialised by hand: each toStringLight output is joined with commas
          // inside brackets, which skips Play's Writes; full rows go through Json.toJson.
          case Left (installationsLight) => "[" + installationsLight.map(p => p.toStringLight).mkString(",") + "]"
          case Right (installations) => Json.toJson(installations).toString
        }
      }
    )
  }

  /**
   * The message is not read, and the result is not filtered by user rights; the rows are returned
   * in the hand-built light array format.
   */
  def getListSpecific(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    val operatorCode = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
    val administratorCode = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU")
    "[" + installationDao.getListSpecific(administratorCode, operatorCode).map(p => p.toStringLight).mkString(",") + "]"

  }


  /**
    * Get the installations with the ids list with permission check from user
    * @param message Json with user and installation ids
    * @return Installations found
    */
  def getInstallationByIds(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    // Unlike getInstallation, the contributor codes are read for every valid input, before the
    // empty-id check.
    val installationInput = message.validate[(String, Seq[Long], Option[Boolean], String)](installationIdsReads)
    installationInput.fold(
      error => {
        logUtil.error("Error validate Json to get all installations :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        val operatorCode = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
        val administratorCode = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU")
        // An empty id list returns "[]" at once, without a rights lookup or DAO query.
        if(installationInput._2.nonEmpty) {
          val allowStations = userStationDao.getAvailableStation(user,
            StationTypeConstants.TYPE_STATION_INSTALLATION, installationInput._4)
          CommonReadUtil.getAllowedStations(allowStations) match {
            case StationTypeConstants.FORBIDEN => Json.toJson(Seq.empty[InstallationsOutput]).toString()
            case StationTypeConstants.ALL =>
              // withLinks must be Some(true) to select getAllWithLinks, which takes no contributor
              // codes; None or false selects getAllByIds.
              if(installationInput._3.isDefined && installationInput._3.get)
                Json.toJson(installationDao.getAllWithLinks(installationInput._2)).toString()
              else
                Json.toJson(installationDao.getAllByIds(installationInput._2, administratorCode, operatorCode)).toString()
            case _ =>
              val allowStationsIds = allowStations.map(_.toLong)
              // Requested ids are kept in their requested order when they appear among the allowed
              // ids, and the others are dropped without error; for example, requested [3,5,9] with
              // rights ["5","9","12"] gives [5,9].
              val filteredInstallationIds: Seq[Long] = installationInput._2.filter(allowStationsIds.contains)
              if(installationInput._3.isDefined && installationInput._3.get)
                Json.toJson(installationDao.getAllWithLinks(filteredInstallationIds)).toString()
              else {
                Json.toJson(installationDao.getAllByIds(filteredInstallationIds, administratorCode, operatorCode)).toString()
              }
          }
        } else Json.toJson(Seq.empty[InstallationsOutput]).toString()
      }
    )
  }

  /**
   * The message is not read; all convention analyses are returned unfiltered.
   */
  def getAllInstallationConventionsAnalysis(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(installationAnalysisDao.getAllConventionsAnalysis).toString()
  }

  def getAllInstallationWithGeoOutput(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    // CommonReadUtil.userModuleReads yields two strings, and the second is passed as the module to
    // the rights lookup.
    val installationInput = message.validate[(String, String)](CommonReadUtil.userModuleReads)
    installationInput.fold(
      error => {
        logUtil.error("Error validate Json to get all installations :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        val allowStations = userStationDao.getAvailableStation(user,
          StationTypeConstants.TYPE_STATION_INSTALLATION, installationInput._2)

        CommonReadUtil.getAllowedStations(allowStations) match {
          case StationTypeConstants.FORBIDEN => Json.toJson(Seq.empty[InstallationsOutput]).toString()
          // Full access returns every installation with geographic output.
          case StationTypeConstants.ALL => Json.toJson(installationDao.getAllWithGeoOutput).toString()
          case _ => {
            val ids = allowStations.map(_.toLong)
            // Restricted access converts the allowed id strings to Long and fetches only those
            // installations.
            Json.toJson(installationDao.getAllWithGeoOutputByIds(ids)).toString()
          }
        }
      }
    )
  }
  
  /**
   * The message is not read, and the result is not filtered by user rights.
   */
  def getAllInstallationWithGeoData(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
      Json.toJson(installationDao.getAllInstallationWithGeo).toString()
  }

  /**
   * Returns every BSS code from the DAO, with no input and no rights filter.
   */
  def getAllInstallationBssCode(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(installationDao.getAllBssCode).toString()
  }

  def getAllInstallationWithGeoFromIdExploitation(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // CommonReadUtil.idReads gives an Int, used here as the exploitation id.
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        logUtil.error("Can't validate id exploitation:\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      idExploitation => {
        Json.toJson(installationDao.getInstallationWithGeoFromIdExploitation(idExploitation)).toString
      }
    )
  }

  /**
    * Get installation with the id with permission check
    * @param message Json
    * @return The installation
    */
  def getInstallationWithId(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // Local helper shared by both allowed branches; getWithLinks returning None becomes
    // {"error":404}.
    def getInstallation(id: Long): String = {
      installationDao.getWithLinks(id) match {
        case Some(installation) => Json.toJson(installation).toString
        case None => Json.obj("error" -> 404).toString
      }
    }

    // The id comes from the message, while rights are looked up for the user argument with the
    // module in ._3.
    val installationInput = message.validate[(Long, String, String)](idAndUserRead)
    installationInput.fold(
      error => {
        logUtil.error("Can't get installation:\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
          val allowStations = userStationDao.getAvailableStation(user,
            StationTypeConstants.TYPE_STATION_INSTALLATION, installationInput._3)

          CommonReadUtil.getAllowedStations(allowStations) match {
            // A forbidden user gets the same 404 as a missing installation, so the response does
            // not show whether the id exists.
            case StationTypeConstants.FORBIDEN => Json.obj("error" -> 404 ).toString
            case StationTypeConstants.ALL => getInstallation(installationInput._1)
            // Allowed id strings are converted to Int and compared with the requested Long id; a
            // match loads the installation, and no match falls through to 404.
            case _ if allowStations.map(_.toInt).contains(installationInput._1) =>
              getInstallation(installationInput._1)
            case _ => Json.obj("error" -> 404 ).toString
          }
      }
    )
  }

  def getInstallationTypes(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(installationDao.getInstallationTypes).toString()
  }

  /**
   * Uses the implicit Reads of InstallationType; the DAO's return value is sent back under
   * "update".
   */
  def updateInstallationTypes(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[Seq[InstallationType]].fold(
      error => {
        logUtil.error("Can't parse installation type:\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationTypes => {
        Json.obj("update" -> installationDao.updateInstallationTypes(installationTypes)).toString
      }
    )
  }

  /**
   * Reads an Int id through Installation.idRead and resolves it to the installation's code,
   * because the station links are looked up by code, not by id.
   */
  def getInstallationAssociatedSite(message : JsValue, headers: Map[String, Any], module: String, user: String) : String= {
    message.validate[Int](Installation.idRead).fold(
      error => {
        logUtil.error("Can't get installation :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      id => {
        installationDao.get(id) match {
          // A found installation without a code is logged and answered with 404, like a missing
          // installation; only the missing-code case is logged.
          case Some(result) =>
            result.code match {
              case Some(code) =>
                Json.toJson(linkedStationDao.getStationLinks(code)).toString()
              case None =>
                logUtil.error("Can't get installation code for installation : " + id)
                Json.obj("error" -> 404).toString
            }
          case None => Json.obj("error" -> 404).toString
        }
      }
    )
  }

  /**
    * Get all installation analysis with installation criteria
    *
    * @param message Json with user, queryParams and sort order
    * @return List of all installation analysis found with installation criteria
    */
  def getInstallationAnalysis(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    // The same criteria type also drives getInstallationAnalysisCriterias, but that method calls a
    // different DAO query and returns no count.
    val installationInput = message.validate[InstallationAnalysisCriterias](InstallationAnalysisCriterias.format)
    installationInput.fold(
      error => {
        logUtil.error("Can't get installation analysis:\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        // The DAO returns the total count first and the analysis rows second.
        val (nbElements, analysis) = installationAnalysisDao.get(installationInput)

        // Light mode returns only a bare array of light rows and drops the count; otherwise the
        // count and the toLightComplete rows are wrapped by hand in {"count":..., "data":[...]}.
        if(installationInput.lightMode.contains(true))
          "[" + analysis.map(analysis => stringify(analysis.toLight)).mkString(",") + "]"
        else
          s"""{ "count": $nbElements, "data": [""" + analysis.map(s => stringify(s.toLightComplete)).mkString(",") + "] }"
      }
    )
  }

  /**
    * Get all installation analysis with an list of criterias
    * @param message Json with analysisCriterias as
    *                List[Criteria] with Criteria -> codeParameter: String,
    *                                                minThreshold : Double,
    *                                                maxThreshold : Double
    * @return Json with all installations analysis
    */
  def getInstallationAnalysisCriterias(message : JsValue, headers: Map[String, Any], module: String, user: String) = {
    val installationInput = message.validate[InstallationAnalysisCriterias](InstallationAnalysisCriterias.format)
    installationInput.fold(
      error => {
        logUtil.error("Can't get installation analysis:\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        // getByCriterias returns only the rows, so neither output branch carries a count.
        val analysis = installationAnalysisDao.getByCriterias(installationInput)

        // A missing lightMode counts as false; the full branch uses the model's Play Writes rather
        // than a hand-built string.
        if(installationInput.lightMode.getOrElse(false))
          "[" + analysis.map(analysis => stringify(analysis.toLight)).mkString(",") + "]"
        else
          Json.toJson(analysis).toString()
      }
    )
  }

  /**
    * Get the situation thresholds of an installation based on its input parameters
    * @param id Parameter ID
    * @param name Parameter Name
    * @param alertLimit Input alert filter
    * @param color Input color
    * returns DataType
    */
  def getSituationThreshold(id: Double, name: String, alertLimit: Long, unit: String, color: String): DataType =
    // DataType fields are positional: the id, name, alertLimit, unit and colour are set in the
    // first, second, seventh, eighth and sixteenth positions, and every other field is None.
    DataType(id, Some(name), None, None, None, None,
      Some(alertLimit), Some(unit), None, None, None, None, None, None, None, Some(color), None, None)


  /**
   * Reads the "ids" array as Longs; used by getInstallationSituation and
   * getInstallationAnalysisParameters.
   */
  val idsReadLong: Reads[(Seq[Long])] = (JsPath \ "ids").read[Seq[Long]]

  /**
    * Get the last measure and situation of an installation based on its last hydrometry measures
    * @param message message to read
    * @return Json array of installations with their situation
    */
  def getInstallationSituation(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The message must be an object with an "ids" array; other input returns a 400 error through
    // ErrorUtil.
    message.validate[Seq[Long]](idsReadLong).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get installations ids \n" + JsError.toJson(error).toString, 400),
      installationsIds => {
        // An empty id list returns "[]" before any parameter or measure is read.
        if(installationsIds.length == 0) Json.toJson(Seq.empty[InstallationSituation]).toString
        else {
          // Data type code passed to getLastMeasures to fetch the threshold measures of the same
          // hydrometry stations.
          val iibsnConsigneId = 9
          // Default maximum age in hours of a last measure; it is used with minusHours below.
          val defaultAlertLimit = 72
          val option: Option[SieauParameters] = sieauParametersDao.get("ADMIN_ALERT_FILTERS")

          // The ADMIN_ALERT_FILTERS value is parsed as JSON, its field named by the lower-cased
          // installation station type is read as an AlertFilter, and its alertLimit is used. A
          // missing value, invalid JSON, a missing field, a failed validation or an empty
          // alertLimit all throw inside Try and give the default of 72.
          val alertLimit = option match {
            case Some(adminAlertFilter) =>
              Try(
                (Json.parse(adminAlertFilter.value.getOrElse("")) \ StationTypeConstants.TYPE_STATION_INSTALLATION.toLowerCase)
                  .validate[AlertFilter].get.alertLimit.get
              ).toOption.getOrElse(defaultAlertLimit)
            case None => defaultAlertLimit
          }
          // Four levels share the same alert limit and unit: monitoring has id 1, to-control -1,
          // vigilance 2 and crisis 3. Only their id, name, colour, limit and unit are later copied
          // into InstallationThreshold.
          val monitoringDataType = getSituationThreshold(1, "Surveillance", alertLimit, "m", "#008000")
          val toControlDataType = getSituationThreshold(-1, "À contrôler", alertLimit, "m", "#B0B0B0")
          val vigilanceDataType = getSituationThreshold(2, "Vigilance", alertLimit, "m", "#FFA500")
          val crisisDataType = getSituationThreshold(3, "Crise", alertLimit, "m", "#FF0000")

          // Light rows for the requested ids; no user rights filter is applied here.
          val installationsLight: Seq[InstallationLight] = installationDao.getAllLight(installationsIds)
          // Each installation is handled on its own, with two last-measure queries and one link
          // query per installation.
          val installationsSituation: Seq[InstallationSituation] = installationsLight.map(inst => {
            // Hydrometry data
            val allLinks: Seq[StationLinkDetailed] = stationLinkDao.get(inst.code.getOrElse(""),
              StationTypeUtil.StationTypeCode(StationTypeUtil.INSTALLATION))
            // Keeps only links whose type name equals the lower-cased hydrometry type and whose
            // linked station code contains "_AM"; for example, a linked code "X12_AM" is kept and
            // "X12" is dropped.
            val hydroLinks: Seq[StationLinkDetailed] = allLinks.filter(l => l.typeName.equals(StationTypeUtil.HYDROMETRY.toLowerCase()) && l.stationLinkedCode.contains("_AM"))
            val hydroLinksIds = hydroLinks.map(h => h.stationLinkedId)
            // Fetches the last measures of those linked stations for the hydrometry type code; if
            // no links match, an empty id list is passed.
            val hydroLastMeasure = hydroChronicDao.getLastMeasures(hydroLinksIds.map(_.toInt),
              Seq(StationTypeUtil.StationTypeCode(StationTypeUtil.HYDROMETRY)))

            // Measures with no value are dropped, and the rest are narrowed to Float, which can
            // lose precision on large values.
            val hydroMeasures: Seq[InstallationMeasure] =
              hydroLastMeasure.filter(h => h.value.isDefined).map(h => InstallationMeasure(h.hydroId,
                StationTypeUtil.HYDROMETRY.toLowerCase, StationTypeUtil.StationTypeCode(StationTypeUtil.HYDROMETRY),
                h.date, h.value.get.toFloat))

            // The newest measure wins. With equal timestamps the >= keeps the left operand, which
            // is the element earlier in the sequence; no measures gives None.
            val lastMeasure: Option[InstallationMeasure] =
              if (hydroMeasures.length > 0) Some(hydroMeasures.reduceRight((measure1, measure2) =>
                if (measure1.measureDate.getMillis >= measure2.measureDate.getMillis) measure1 else measure2)
              ) else None

            // Default monitoring result with data type 4 and no threshold value; it is used when
            // the last measure is fresh but no threshold measure exists or none is exceeded.
            val monitoringThreshold = InstallationThreshold(monitoringDataType.id.toInt,
              monitoringDataType.name.get, 4, None, Some("1"),
              monitoringDataType.color, Some(monitoringDataType.alertLimit.get.toInt), monitoringDataType.unit)

            // Threshold measures come from the same station ids as the hydrometry measures.
            val thresholdLastMeasures = hydroChronicDao.getLastMeasures(hydroLinksIds.map(_.toInt), Seq(iibsnConsigneId))
            val threshold: InstallationThreshold = {
              // Only threshold measures that carry a value are considered.
              if (thresholdLastMeasures.exists(_.value.isDefined)) {
                // The newest valued threshold measure is picked with the same tie rule as the last
                // measure.
                val thresholdValue = thresholdLastMeasures.filter(h => h.value.isDefined).reduceRight((h1, h2) =>
                  if (h1.date.getMillis >= h2.date.getMillis) h1 else h2
                )
                // Because !isEmpty already implies isDefined, this condition means a last measure
                // exists and is no older than alertLimit hours; a missing or older measure gives
                // the to-control level.
                if (!lastMeasure.isEmpty && (!lastMeasure.isDefined ||
                  !lastMeasure.get.measureDate.isBefore(DateTime.now().minusHours(alertLimit)))) {
                  // Levels depend on how far the last measure exceeds the threshold. For example,
                  // with a threshold of 2.20, a measure of 2.35 (+0.15) is crisis, 2.27 (+0.07) is
                  // vigilance, and 2.22 or anything below the threshold is monitoring.
                  if (lastMeasure.isDefined && thresholdValue.value.isDefined &&
                    lastMeasure.get.value - thresholdValue.value.get >= 0.1)
                    InstallationThreshold(crisisDataType.id.toInt, crisisDataType.name.get,
                      thresholdValue.dataType, thresholdValue.value, Some("1"),
                      crisisDataType.color, Some(crisisDataType.alertLimit.get.toInt), crisisDataType.unit)
                  else if (lastMeasure.isDefined && thresholdValue.value.isDefined &&
                    lastMeasure.get.value - thresholdValue.value.get >= 0.05)
                    // Vigilance covers excesses from 0.05 up to, but not including, 0.1, and
                    // carries the threshold measure's data type and value.
                    InstallationThreshold(vigilanceDataType.id.toInt, vigilanceDataType.name.get,
                      thresholdValue.dataType, thresholdValue.value, Some("1"),
                      vigilanceDataType.color, Some(vigilanceDataType.alertLimit.get.toInt), vigilanceDataType.unit
                    )
                  else
                    // Below 0.05 above the threshold, including negative differences, the default
                    // monitoring result is used.
                    monitoringThreshold
                }
                else
                  // With a stale or missing last measure, the result is to-control, but it still
                  // carries the threshold's data type and value.
                  InstallationThreshold(toControlDataType.id.toInt, toControlDataType.name.get,
                    thresholdValue.dataType, thresholdValue.value, Some("1"),
                    toControlDataType.color, Some(toControlDataType.alertLimit.get.toInt), toControlDataType.unit)
              } else {
                // No valued threshold measure exists, so only the freshness of the last measure
                // decides between monitoring and to-control.
                if (!lastMeasure.isEmpty && (!lastMeasure.isDefined || !lastMeasure.get.measureDate.isBefore(DateTime.now().minusHours(alertLimit)))) {
                  //no threshold
                  monitoringThreshold
                }
                else
                  // To-control without a threshold uses data type 4 and no value, like the default
                  // monitoring result.
                  InstallationThreshold(toControlDataType.id.toInt, toControlDataType.name.get, 4,
                    None, Some("1"), toControlDataType.color, Some(toControlDataType.alertLimit.get.toInt),
                    toControlDataType.unit)
              }
            }
            // The Long installation id is narrowed to Int for the output.
            InstallationSituation(inst.id.toInt, lastMeasure, threshold)
          })
          Json.toJson(installationsSituation).toString()
        }
      }
    )
  }

  /**
   * getByType returns the rows first and the count second, the reverse of the order used by
   * installationAnalysisDao.get.
   */
  def getInstallationAnalysisByType(message : JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val installationInput = message.validate[InstallationsAnalysisCriterias](InstallationsAnalysisCriterias.format)
    installationInput.fold(
      error => {
        logUtil.error("Can't get installation analysis:\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        val (result, nbElements): (Seq[InstallationAnalysis], Int) = installationAnalysisDao.getByType(installationInput)
        // Writes the same hand-built {"count","data"} envelope as the full mode of
        // getInstallationAnalysis.
        s"""{ "count": $nbElements, "data": [""" + result.map(s => stringify(s.toLightComplete)).mkString(",") + "] }"
      }
    )
  }

  /**
   * Reuses installationIdsReads but uses only the ids; withLinks, user, module and user rights are
   * all ignored.
   */
  def getInstallationAnalysisByIds(message : JsValue, headers: Map[String, Any], module: String, user: String): String = {
    val installationInput = message.validate[(String, Seq[Long], Option[Boolean], String)](installationIdsReads)
    installationInput.fold(
      error => {
        logUtil.error("Can't get installation analysis:\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        // An empty id list returns "[]" without querying the DAO.
        if(installationInput._2.length > 0)
          Json.toJson(installationAnalysisDao.getByIds(installationInput._2)).toString()
        else
          Json.toJson(Seq.empty[InstallationAnalysis]).toString()
      })
  }

  def createInstallationAnalysis(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // Reads a pair whose second element is the analyses to insert; the first string is not used.
    val installationAnalysisInput = message.validate[(String, Seq[InstallationAnalysis])](InstallationAnalysis.installationAnalysisReads)
    installationAnalysisInput.fold(
      error => {
        logUtil.error("Can't create installation analysis:\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      },
      installationAnalysisInput => {

        // Returns the DAO's create result under "insert".
        Json.obj("insert" ->
          installationAnalysisDao.create(installationAnalysisInput._2)
        ).toString()
      }
    )
  }

  /**
   * Failed validation is returned through ErrorUtil with its default status, since no code is
   * passed.
   */
  def createInstallation(message: JsValue, headers: Map[String, Any], module: String, user: String) = {
    message.validate[InstallationWithLinks](InstallationWithLinks.format).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate installation object from json input : " + error),
      installationInput => {
        // A code already present gives 409 before any insert; an installation without a code skips
        // the check.
        if (installationInput.code.isDefined && installationDao.exists(installationInput.code.get)) {
          ErrorUtil.getJsonError(logUtil, "Installation code already exists", 409)
        }
        else {
          // The DAO returns the new id together with the insert result that is reported under
          // "insert".
          val (id: Long,res: Int) = installationDao.insert(installationInput)

          // Gives the creating user rights on the new station; Option turns a null user into None,
          // and the id is narrowed to Int.
          userStationDao.addUserRightsCreation(Option(user), id.toInt, StationTypeConstants.TYPE_STATION_INSTALLATION)
          Json.obj(
            "update" -> 0,
            "insert" -> res,
            "delete" -> 0,
            "id" -> id
          ).toString()
        }
      }
    )
  }

  /**
   * Fields missing from the input follow InstallationWithLinks.format; the input must carry an id,
   * because it is read with get.
   */
  def updateInstallation(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[InstallationWithLinks](InstallationWithLinks.format)
      .fold(
        error => ErrorUtil.getJsonError(logUtil, "Can't validate installation object from json input" +
          ":" + error ),
        installationRead => {
          // The stored installation is loaded first so its type can be compared with the incoming
          // one.
          installationDao.get(installationRead.id.get) match {
            case None => ErrorUtil.getJsonError(logUtil, "Can't find installation with such id.", 404)
            case Some(previousInstallation) =>
              // A missing type counts as -1 on both sides, so two missing types are not treated as
              // a change.
              if(previousInstallation.installationType.getOrElse(-1) != installationRead.installationType.getOrElse(-1)){
                // When an installation leaves the borehole type, its borehole record is deleted by
                // the old installation id before the main update.
                if(previousInstallation.installationType.getOrElse(-1) == InstallationTypeUtil.BOREHOLE)
                  installationBoreholeDao.delete(previousInstallation.id)
              }
              // The update runs even when no type change happened; its result is reported under
              // "update".
              val res = installationDao.update(installationRead)
              Json.obj(
                "update" -> res,
                "insert" -> 0,
                "delete" -> 0
              ).toString()
          }
        }
      )
  }

  /**
   * Reads the user and the links payload; only the links are used by updateInstallationLinks.
   */
  val linksRead: Reads[(String, InstallationLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "links").read[InstallationLinks]
    ).tupled

  def updateInstallationLinks(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[(String, InstallationLinks)](linksRead)
      .fold(
        error => ErrorUtil.getJsonError(logUtil, "Can't validate installation object from json input" +
          " : " + error),
        inputSuccess => {
          // The installation referenced by idStation must exist, or the handler returns 404
          // without updating any links.
          installationDao.get(inputSuccess._2.idStation) match {
            case None => ErrorUtil.getJsonError(logUtil, "Can't find installation with such id.", 404)
            case Some(_) =>
              val res = installationDao.updateLinks(inputSuccess._2)
              Json.obj(
                "update" -> res,
                "insert" -> 0,
                "delete" -> 0
              ).toString()
          }
        }
      )
  }

  /**
   * The DAO's delete result is reported under "delete"; a missing installation is not checked for
   * beforehand.
   */
  def deleteInstallation(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    message.validate[Int](Installation.idRead).fold(
      error => ErrorUtil.getJsonError(logUtil,"Can't get id from json input."),
      id => Json.obj(
        "update" -> 0,
        "insert" -> 0,
        "delete" -> installationDao.delete(id)
      ).toString
    )
  }

  def updateContact(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // The three read values are passed to the DAO unchanged, in the order given by
    // Installation.installationContactReads.
    val installationInput = message.validate[(String, Int, Option[Int])](Installation.installationContactReads)
    installationInput.fold(
      error => {
        logUtil.error("Error validate Json to get installation id :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        Json.obj(
          "update" -> installationDao.updateContact(installationInput._1, installationInput._2, installationInput._3),
          "insert" -> 0
        ).toString
      }
    )
  }

  def updateLocalisation(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // Reads one string, an Int id and three Doubles through
    // Installation.installationLocalisationReads and passes them to updateLocalisation in the same
    // order.
    val installationInput = message.validate[(String, Int, Double, Double, Double)](Installation.installationLocalisationReads)
    installationInput.fold(
      error => {
        logUtil.error("Error validate Json to get Hydrological station id and localisation :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      installationInput => {
        Json.obj(
          "update" -> installationDao.updateLocalisation(installationInput._1, installationInput._2, installationInput._3, installationInput._4, installationInput._5),
          "insert" -> 0
        ).toString
      }
    )
  }

  def mergeInstallation(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // The two Ints and the string from Installation.mergeRead go straight to mergeInstallation;
    // its result is returned under "update".
    message.validate[(Int, Int, String)](Installation.mergeRead).fold(
      error => {
        logUtil.error("Error validate Json :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString()
      },
      success => {
        Json.obj("update" -> installationDao.mergeInstallation(success._1, success._2, success._3)).toString()
      }
    )
  }

  def changeBssCode(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // Installation.changeCodeRead yields an Int, an optional string and two strings, which are
    // passed to changeBssCode in the same order.
    message.validate[(Int, Option[String], String, String)](Installation.changeCodeRead).fold(
      error => ErrorUtil.getJsonError(logUtil,"Error validate Json :\n" + error, 400),
      success => {
        Json.obj("update" -> installationDao.changeBssCode(success._1, success._2, success._3, success._4)).toString()
      }
    )
  }

  /**
   * Returns all AAC rows with no input and no rights filter.
   */
  def getAllAAC(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(installationDao.getAllAAC).toString()
  }

  /**
   * Returns every contributor link with no input and no rights filter.
   */
  def getAllContributorLink(message: JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    Json.toJson(installationDao.getAllContributorLink).toString()
  }

  def installationTable(message : JsValue, headers: Map[String, Any], module: String, user: String) : String = {
    // The module in ._2 is used only for the rights lookup; ._1 drives both the query and the JSON
    // generation.
    message.validate[(InstallationTableInput, String)](installationTableInputRead).fold(
      error => ErrorUtil.getJsonError(logUtil,"Can't parse installation table input, " + error.toString, 400),
      installationTableInput => {

        val operatorCode = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
        val administratorCode = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU")

        val allowStations = userStationDao.getAvailableStation(user,
          StationTypeConstants.TYPE_STATION_INSTALLATION, installationTableInput._2)

        // Forbidden gives no rows and a count of 0. Full access passes an empty id list plus the
        // ALL marker. A restricted user passes the allowed ids as Int, with the last argument left
        // at its default.
        val (sqlResults, nbElements) = CommonReadUtil.getAllowedStations(allowStations) match {
          case StationTypeConstants.FORBIDEN => (Nil, 0)
          case StationTypeConstants.ALL => installationTableDao.getInstallationTable(installationTableInput._1, administratorCode, operatorCode, Nil, StationTypeConstants.ALL)
          case _ =>
            val allowStationsIds: Seq[Int] = allowStations.map(_.toInt)
            installationTableDao.getInstallationTable(installationTableInput._1, administratorCode, operatorCode, allowStationsIds)
        }

        // Builds the table response from the rows, the search value, forceLoad, previewSize and
        // the total count returned by the DAO.
        SieauFilteredTableLine.generateJson(
          sqlResults, installationTableInput._1.searchValue, installationTableInput._1.forceLoad, installationTableInput._1.previewSize, nbElements
        )
      }
    )
  }

  def getOfflineInstallationDescriptions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // The user read from the message is only validated; the descriptions are fetched for the
    // handler's user argument.
    message.validate[String](CommonReadUtil.userReads).fold(
      error => ErrorUtil.getJsonError(logUtil,"Error validate user :\n" + error, 400),
      success => InstallationDescriptions.toJsonObjString((installationTableDao.getOfflineInstallationDescriptions(user)))
    )
  }

  def getOfflineVisits(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Unlike the descriptions handler, the visits are fetched for the user read from the message.
    message.validate[String](CommonReadUtil.userReads).fold(
      error => ErrorUtil.getJsonError(logUtil,"Error validate user :\n" + error, 400),
      success => {
        Json.toJson(visitDao.getOfflineVisits(success)).toString
      }
    )

  }

  /**
   * The installation type selects which import DAO parses the file content.
   */
  val importRead: Reads[(Long, String, String)] = (
    (JsPath \ "installationType").read[Long] and
      (JsPath \ "fileContent").read[String] and
      (JsPath \ "fileName").read[String]
    ).tupled

  def importStationDescription(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, String, String)](importRead).fold(
      error => ErrorUtil.getJsonError(logUtil,"Error validate import read :\n" + error, 400),
      success => {
        val result: Seq[(String, String)] = {
          // Five installation types each go to their own import DAO with the file content and
          // name. Any other type gives one ERROR entry, so the result always holds at least that
          // entry.
          if (InstallationTypeUtil.STEP == success._1) {
            stepImportDao.importDescriptionSTEP(success._2, success._3)
          } else if (InstallationTypeUtil.TANK == success._1) {
            tankImportDao.importDescriptionTank(success._2, success._3)
          } else if (InstallationTypeUtil.TREATMENT == success._1) {
            treatmentImportDao.importDescriptionTreatment(success._2, success._3)
          } else if (InstallationTypeUtil.PUMPING == success._1) {
            pumpingImportDao.importDescriptionPumping(success._2, success._3)
          } else if (InstallationTypeUtil.LIFTING_STATION == success._1) {
            liftingImportDao.importDescriptionLifting(success._2, success._3)
          }
          else
            Seq(("ERROR", "Le type station n'a pas d'import spécifique"))
        }
        // Each (code, message) pair is returned as an object with "code" and "error" fields.
        Json.toJson(
          result.map(s => Json.obj("code" -> s._1, "error" -> s._2))
        ).toString
      }
    )
  }

  def getInstallationAnalysisStats(message : JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Installation.idRead gives an Int id; failed validation uses ErrorUtil's default status.
    message.validate[Int](Installation.idRead).fold(
      error => ErrorUtil.getJsonError(logUtil,"Can't get id from json input."),
      id => Json.toJson(installationAnalysisDao.getInstallationAnalysisStats(id)).toString()
    )
  }

  def getInstallationAnalysisParameters(message : JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Takes the "ids" array of Longs and returns the analysis parameters for them; user rights are
    // not checked.
    message.validate[(Seq[Long])](idsReadLong).fold(
      error => ErrorUtil.getJsonError(logUtil,"Can't get id from json input."),
      ids => Json.toJson(installationAnalysisDao.getInstallationAnalysisParameters(ids)).toString()
    )
  }

}
