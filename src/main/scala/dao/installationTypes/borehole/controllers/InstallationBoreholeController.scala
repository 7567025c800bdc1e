/*
 * Answers borehole installation messages. Each public method takes a JSON message with headers,
 * module and user, and returns a JSON string holding either a result or an error from ErrorUtil.
 * The Reads values parse the message body before any DAO call. Single reads, updates and link
 * changes go through InstallationBoreholeDao, and updates first check that the borehole exists.
 * The table query first works out which installation stations the caller may see, then asks
 * BoreholeTableDao for the filtered rows.
 */
package dao.installationTypes.borehole.controllers

import javax.inject.Inject
import dao.installation.domain.output.InstallationBoreholesOutput
import dao.installationTypes.borehole.domain.BoreholeTableInput
import dao.installationTypes.borehole.itf.BoreholeTableDao
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.installation.domain.{BoreholeLinks, BoreholeWithLinks}
import fr.aquasys.daeau.installation.itf.borehole.{InstallationBoreholeDao}
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import fr.aquasys.constants.StationTypeConstants._
import _root_.util.SieauFilteredTableLine

class InstallationBoreholeController @Inject()(
    installationBoreholeDao: InstallationBoreholeDao,
    boreholeTableDao:BoreholeTableDao,
    userStationDao: UserStationDao,
    sieauParametersDao: SieauParametersDao,
    logUtil: LogUtil) {

  /**
   * Expects an object with "user" and "data" keys, and the "user" read here, not the method
   * parameter, is passed to insert or update.
   */
  val dataWithUser: Reads[(String, BoreholeWithLinks)] =
    ((JsPath \ "user").read[String] and
      (JsPath \ "data").read[BoreholeWithLinks]).tupled

  def getInstallationBorehole(message: JsValue,
                              headers: Map[String, Any],
                              module: String,
                              user: String): String = {
    // The id is read with CommonReadUtil.idReads; an unknown id gives a 404 error, while an
    // unreadable one gives ErrorUtil's default error.
    message.validate[Int](CommonReadUtil.idReads).fold(
      valid = { id =>
        installationBoreholeDao.getWithLinks(id) match {
          case Some(borehole) => Json.toJson(borehole).toString
          case None => ErrorUtil.getJsonError(logUtil, "Can't find installation borehole.", 404)
        }
      },
      invalid = error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path.")
    )
  }

  def updateInstallationBorehole(message: JsValue,
                                 headers: Map[String, Any],
                                 module: String,
                                 user: String): String = {
    message.validate[(String, BoreholeWithLinks)](dataWithUser).fold(
      valid = { case (user, borehole) =>
        // An unknown borehole is inserted, a known one updated
        installationBoreholeDao.get(borehole.id.get) match {
          // When no borehole has that id it is inserted, yet the insert result is still reported
          // under "update", with "insert" and "delete" set to 0.
          case None => Json.obj("update" -> installationBoreholeDao.insert(borehole, user), "insert" -> 0, "delete" -> 0).toString
          case Some(_) => Json.obj("update" -> installationBoreholeDao.update(borehole, user), "insert" -> 0, "delete" -> 0).toString
        }
      },
      invalid = error => ErrorUtil.getJsonError(logUtil, "Can't validate installation borehole object from json input : " + error)
    )
  }

  /**
   * Expects an object with "user" and "links" keys.
   */
  val linksRead: Reads[(String, BoreholeLinks)] =
    ((JsPath \ "user").read[String] and
      (JsPath \ "links").read[BoreholeLinks]).tupled

  def updateBoreholeLinks(message: JsValue,
                          headers: Map[String, Any],
                          module: String,
                          user: String): String = {
    message.validate[(String, BoreholeLinks)](linksRead).fold(
      valid = { case (user, links) =>
        // Links are written only when a borehole exists for links.idStation; otherwise a 404 error
        // comes back and nothing is changed.
        installationBoreholeDao.get(links.idStation) match {
          case None => ErrorUtil.getJsonError(logUtil, "Can't find installation borehole.", 404)
          case Some(_) => Json.obj("update" -> installationBoreholeDao.updateLinks(links), "insert" -> 0, "delete" -> 0).toString
        }
      },
      invalid = error => ErrorUtil.getJsonError(logUtil, "Can't validate borehole object from json input : " + error)
    )
  }

  def getAllBoreholes(message: JsValue,
                      headers: Map[String, Any],
                      module: String,
                      user: String): String = {
    // Three full reads are joined in memory by idStation: each borehole takes the aquiferCode of
    // the first matching aquifer row (None if there is no match or no code) and every matching
    // usage row, so two usage rows with idStation 5 both go to borehole 5.
    val boreholes = installationBoreholeDao.getAll
    val aquifers = installationBoreholeDao.getAllBoreholeAquifers
    val usages = installationBoreholeDao.getAllBoreholeUsages

    Json.toJson(
      boreholes.map(b => InstallationBoreholesOutput(
        b.id, b.nature, b.superficialWaterIsolation, b.supIsolationToVerify, b.nonIsolatedWaterTables, b.isolatedWaterTables,
        b.isolationToVerify, b.isolationComment, b.waterTableAccompaniment, b.watershed, b.hourWaterFlow, b.yearWaterFlow,
        b.cementationTubing, b.pumpType, b.zReferenceMark, b.referenceMarkComment, b.arrestCode, b.arrestDate, b.serviceDate,
        b.allowedHourWaterFlow, b.allowedYearWaterVolume, b.operator, b.managementUnit, b.distributionUnit, b.fieldMode, b.depth,
        b.surfaceGeology, b.pumpDepth, aquifers.find(_.idStation == b.id).flatMap(a => a.aquiferCode),
        usages.filter(_.idStation == b.id)))
    ).toString
  }

  /**
   * Expects "boreholeTableInput" and "module"; the parsed module shadows the method parameter
   * inside boreholeTable.
   */
  val boreholeTableInput: Reads[(BoreholeTableInput, String)] =
    ((JsPath \ "boreholeTableInput").read[BoreholeTableInput] and
      (JsPath \ "module").read[String]
      ).tupled

  def boreholeTable(message: JsValue,
                    headers: Map[String, Any],
                    module: String,
                    user: String): String = {
    message.validate[(BoreholeTableInput, String)](boreholeTableInput).fold(
      valid = { case (input, module) =>
        // Visible stations are looked up with the method's user and the module taken from the
        // message.
        val allowStations = userStationDao.getAvailableStation(user, TYPE_STATION_INSTALLATION, module)

        val operatorCode = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
        val administratorCode = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU")

        // For FORBIDEN no query runs and the result is empty with a count of 0. For ALL an empty
        // id list is passed with the ALL flag. Otherwise the station strings are turned into Ints
        // to filter the query, and a non-numeric one makes toInt throw.
        val (sqlResults, nbElements) = CommonReadUtil.getAllowedStations(allowStations) match {
          case FORBIDEN => (Seq(), 0)
          case ALL => boreholeTableDao.getBoreholeTable(input, administratorCode, operatorCode, Seq(), ALL)
          case _ =>
            val allowStationsIds = allowStations.map(s => s.toInt)
            boreholeTableDao.getBoreholeTable(input, administratorCode, operatorCode, allowStationsIds)
        }

        // The DAO's rows and total count are combined with the input's search, forceLoad and
        // previewSize settings into the reply.
        SieauFilteredTableLine.generateJson(sqlResults, input.searchValue, input.forceLoad, input.previewSize, nbElements)
      },
      invalid = error => ErrorUtil.getJsonError(logUtil, "Can't parse borehole table input, " + error.toString, 400)
    )
  }
}
