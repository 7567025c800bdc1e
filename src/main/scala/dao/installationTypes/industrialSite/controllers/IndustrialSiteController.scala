/*
 * Serves industrial-site requests that arrive as JSON messages and answers each one with a JSON
 * string. Single-site reads, lists, create and update go straight to IndustrialSiteDao, after the
 * readers declared on the class pull the payload out. A parse failure becomes a 400 error, and an
 * unknown id becomes a 404. The table endpoint first asks UserStationDao which installation
 * stations the user may see in the given module. It then queries IndustrialSiteTableDao to match
 * and wraps the rows with SieauFilteredTableLine.
 */
package dao.installationTypes.industrialSite.controllers

import javax.inject.Inject

import dao.installationTypes.industrialSite.domain.IndustrialSiteTableInput
import dao.installationTypes.industrialSite.itf.IndustrialSiteTableDao
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
import play.api.libs.functional.syntax._
import play.api.libs.json._
import _root_.util.{ErrorUtil, SieauFilteredTableLine}
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.installation.itf.IndustrialSiteDao
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.utils.CommonReadUtil

class IndustrialSiteController @Inject()(
    industrialSiteDao : IndustrialSiteDao,
    industrialSiteTableDao: IndustrialSiteTableDao,
    userStationDao: UserStationDao,
    logUtil: LogUtil) {
  import CommonReadUtil._

  val industrialSiteUpdateRead: Reads[IndustrialSite] =
    (JsPath \ "industrialSite").read[IndustrialSite]

  /**
   * The create payload must carry both the site under "industrialSite" and an integer "id". The
   * resulting pair is passed to createIndustrialSite in that order.
   */
  val industrialSiteRead: Reads[(IndustrialSite, Int)] = (
    (JsPath \ "industrialSite").read[IndustrialSite] and
      (JsPath \ "id").read[Int]
    ).tupled

  /**
   * Both the "industrialSiteTableInput" block and a "module" string must be present, or validation
   * fails and the table call answers 400.
   */
  val industrialSiteTableInput: Reads[(IndustrialSiteTableInput, String)] = (
    (JsPath \ "industrialSiteTableInput").read[IndustrialSiteTableInput] and
      (JsPath \ "module").read[String]
    ).tupled

  def getIndustrialSite(message: JsValue, headers: Map[String, Any], module : String, user: String) : String = {
    // idReads comes from the CommonReadUtil import; a payload without a readable id yields a 400
    // error string.
    message.validate(idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get industrial site id, " + error, 400),
      id => {
        industrialSiteDao.get(id) match {
          case Some(industrialSite) => {
            Json.toJson(industrialSite).toString
          }
          case None => ErrorUtil.getJsonError(logUtil, "Can't find industrial site", 404)
        }
      })
  }

  def getIndustrialSites(message: JsValue, headers: Map[String, Any], module : String, user: String) : String = {
    Json.toJson(industrialSiteDao.getAll).toString
  }

  def getIndustrialSitesDashboard(message: JsValue, headers: Map[String, Any], module : String, user: String) : String = {
    Json.toJson(industrialSiteDao.getAllInstallationIndusSites).toString
  }

  def updateIndustrialSite(message: JsValue, headers: Map[String, Any], module : String, user: String) : String = {
    // Unlike getIndustrialSite, this path logs the full JsError and answers a bare {"error":400}
    // instead of going through ErrorUtil.
    message.validate(industrialSiteUpdateRead).fold(
      error => {
        logUtil.error("Can't parse industriel site:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      industrialSite => {
        Json.obj("update" -> industrialSiteDao.updateIndustrialSite(industrialSite)).toString()
      }
    )
  }

  def createIndustrialSite(message: JsValue, headers: Map[String, Any], module : String, user: String) : String = {
    message.validate(industrialSiteRead).fold(
      error => {
        logUtil.error("Can't parse industriel site:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      industrialSite => {
        // The DAO's result is returned as-is under the "insert" key.
        Json.obj("insert" -> industrialSiteDao.createIndustrialSite(industrialSite._1, industrialSite._2)).toString()
      }
    )
  }

  def industrialSitesTable(message: JsValue, headers: Map[String, Any], module : String, user: String) : String ={
    message.validate(industrialSiteTableInput).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't parse industrial site table input, " + error, 400),
      input => {
        val allowStations = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_INSTALLATION, module)
        val allowedStations = getAllowedStations(allowStations)

        // FORBIDEN answers with no rows and a count of zero without querying. ALL passes an empty
        // id list plus the ALL marker. Any other value filters by the allowed stations converted
        // to Int, so ["12","40"] becomes Seq(12, 40).
        val (sqlResults, nbElements) = allowedStations match {
          case StationTypeConstants.FORBIDEN => (Seq(), 0)
          case StationTypeConstants.ALL => industrialSiteTableDao.getIndustrialSitesTable(input._1, Seq(), StationTypeConstants.ALL)
          case _ => { val allowStationsIds = allowStations.map( x => x.toInt)
            industrialSiteTableDao.getIndustrialSitesTable(input._1, allowStationsIds)
          }
        }

        // The total count goes in alongside the search value, forceLoad flag and preview size, so
        // the output can report the full size even when a preview is returned.
        SieauFilteredTableLine.generateJson(sqlResults, input._1.searchValue, input._1.forceLoad, input._1.previewSize, nbElements)
      }
    )
  }
}
