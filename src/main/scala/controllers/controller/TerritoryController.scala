/*
 * Message handlers that answer territory queries by calling two injected DAOs and returning their
 * results as JSON strings. Every handler takes the same message, headers, module and user
 * arguments, but only getEmissionsByActivity and getEmissionsDeclarations read the message body;
 * the others ignore all four inputs. Those two validate the body first, and on failure they log
 * the validation errors and return an error object instead of throwing. Being a singleton, one
 * instance and its DAOs and logger serve every call.
 */
package controllers.controller

import javax.inject.{Inject, Singleton}

import dao.installation.itf.TerritoryDao
import fr.aquasys.daeau.installation.domain.territory.EmissionByActivity
import fr.aquasys.daeau.installation.itf.InstallationTerritoryDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

@Singleton
class TerritoryController @Inject() (implicit installationTerritoryDao: InstallationTerritoryDao,
                                     territoryDao: TerritoryDao,
                                     logUtil: LogUtil) {

  def getTerritoryActivities(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(installationTerritoryDao.getTerritoryActivities).toString()
  }

  def getTerritoryDiagnosis(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Each two-element tuple from the DAO becomes an object keyed by position, so a pair (a, 3)
    // turns into {"stat": a, "value": 3}.
    Json.toJson(territoryDao.getTerritoryDiagnosis().map(territoryDiagnosis =>
        Json.obj("stat" -> territoryDiagnosis._1, "value" -> territoryDiagnosis._2)
    )).toString()
  }

  def getTerritoryPollutants(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(installationTerritoryDao.getTerritoryPollutants).toString()
  }

  def getTerritoryPollutantsEmissions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(installationTerritoryDao.getTerritoryPollutantsEmissions).toString()
  }

  def getEmissionsByActivity(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {

    // The reader yields a pair whose first and second elements are passed, in that order, as the
    // two DAO arguments.
    message.validate(EmissionByActivity.codeCategActivityRead) match {
      case JsSuccess(values, _) =>
        Json.toJson(installationTerritoryDao.getEmissionsByActivity(values._1, values._2)).toString()

      // Invalid input is reported in the returned string rather than raised, so callers see
      // {"error":400} and must check for that key.
      case JsError(error) => logUtil.error("Error validate Json to get emissions by activity :\n" + JsError.toJson(error).toString)
        Json.obj("error"->400).toString()
    }
  }

  /**
   * Validation succeeds only when codeInstallation is present and readable as a Long; a missing
   * field or a string value takes the JsError branch.
   */
  val emissionDeclarationRead: Reads[Long] = (JsPath \ "codeInstallation").read[Long]

  def getEmissionsDeclarations(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(emissionDeclarationRead) match {
      case JsSuccess(codeInstallation, _) =>
        Json.toJson(installationTerritoryDao.getEmissionsDeclarations(codeInstallation)).toString()

      case JsError(error) =>
        logUtil.error("Error validate Json to get emissions declarations :\n" + JsError.toJson(error).toString)
        Json.obj("error"->400).toString()
    }
  }

  def getIndustrialSiteActivityStat(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(territoryDao.getIndustrialSiteActivityStat).toString()
  }

  /**
   * The JSON array is assembled by hand from each item's toStringLight joined with commas, so an
   * empty result gives "[]" and the output is valid JSON only if every toStringLight is.
   */
  def getTerritorySpecificExportActivities(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    "[" + territoryDao.getTerritorySpecificExportActivities().map(_.toStringLight).mkString(",") + "]"
  }

  def getTerritorySpecificExportPollutantsEmissions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    "[" + territoryDao.getTerritorySpecificExportPollutantsEmissions().map(_.toStringLight).mkString(",") + "]"
  }

  def getEstablishmentWithDischarges(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(installationTerritoryDao.getEstablishmentWithDischarges).toString()
  }

}
