/*
 * Serves installation-event requests that arrive as JSON messages and answers each with a JSON
 * string. Most methods validate the message with a Play JSON Reads, call the installation-event
 * DAO and serialize the result. Write methods instead return an object with update, insert and
 * delete keys holding the DAO's result. One method gathers events from stations of four types
 * linked to an installation, and another emails one event to a list of addresses. Apart from the
 * injected DAOs and the Reads values, the methods share no state.
 */
package controllers.controller

import javax.inject.{Inject, Singleton}

import dao.installation.domain.input.InstallationEventInput
import dao.installation.domain.situation.InstallationEventsLinks
import dao.installation.itf.InstallationEventDao
import dao.installation.rpc.MailDao
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.campaign.domain.input.CampaignInput
import fr.aquasys.daeau.hydrometry.itf.HydrometryEventDao
import fr.aquasys.daeau.installation.domain.InstallationEvent
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.piezometry.itf.PiezometryEventDao
import fr.aquasys.daeau.pluviometry.itf.PluviometryEventDao
import fr.aquasys.daeau.station.links.stationlink.{StationLinkDao, StationLinkDetailed}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{EventUtil, StationTypeUtil}
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, INSTALLATION, PIEZOMETRY, PLUVIOMETRY}
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.mvc.Http
import _root_.util.ErrorUtil
import _root_.util.ErrorUtil._

@Singleton
class InstallationEventController @Inject()(installationEventDao: InstallationEventDao,
                                            installationDao: InstallationDao,
                                            sieauParametersDao: SieauParametersDao,
                                            mailDao: MailDao,
                                            stationLinkDao: StationLinkDao,
                                            piezometryEventDao: PiezometryEventDao,
                                            pluviometryEventDao: PluviometryEventDao,
                                            hydrometryEventDao: HydrometryEventDao,
                                            logUtil: LogUtil)
  extends Producer {

  /**
   * Reads the "code" field as a Long, which getInstallationEvents uses as the installation id;
   * codeRead below reads the same field as a String.
   */
  val idReadLong: Reads[Long] = (JsPath \ "code").read[Long]

  def getInstallationEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // If validation fails, the JSON error is logged and {"error":400} is returned. Otherwise the
    // events of that installation are serialized.
    message.validate(idReadLong).fold(error => {
      logUtil.error("Can't get installation events:\n" + JsError.toJson(error).toString())
      Json.obj("error" -> 400).toString
    },
      code => {
        Json.toJson(installationEventDao.getEventsByInstallation(code)).toString()
      })

  def getEventsByCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // A validation failure here returns 500, unlike the 400 used elsewhere.
    message.validate(CampaignInput.idAndUserRead).fold(
      error => {
        logUtil.error("Error validate Json to get campaign event :\n" + error)
        Json.obj("error" -> 500).toString()
      },
      idAndUser => {
        // This user comes from the payload and shadows the method's user parameter, so the payload
        // value is the one passed to getCampaignEvent.
        val (id, user) = idAndUser
        val events = installationEventDao.getCampaignEvent(id, user)
        Json.toJson(events).toString()
      }
    )

  def getInstallationAllEvents(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(installationEventDao.getAll()).toString()

  /**
   * Expects a message shaped like {"event": {...}, "user": "..."} and yields the pair (event,
   * user).
   */
  val installationEventAndUserReads: Reads[(InstallationEventInput, String)] = (
    (JsPath \ "event").read[InstallationEventInput] and
      (JsPath \ "user").read[String]
    ).tupled

  def insertInstallationEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(installationEventAndUserReads).fold(error => {
      getJsonError(logUtil, "Can't validate event input")
    },
      eventAndUser => {
        // The user read from the payload is discarded, and the method's own user parameter is
        // passed to insert instead.
        val (event, _) = eventAndUser
        val (result, id) = installationEventDao.insert(event, user)
        // insert returns a pair: its first part is reported under "insert" and its second is
        // returned as "id".
        Json.obj("update" -> 0, "insert" -> result, "delete" -> 0, "id" -> id).toString()
      })

  def updateInstallationEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(InstallationEvent.installationEventUpdateReads)
      .fold(error => {
        ErrorUtil.getJsonError(logUtil, "Can't get event id")

      },
        eventAndUser => {
          // As in insertInstallationEvent, the payload's user is ignored in favour of the method
          // parameter.
          val (event, _) = eventAndUser
          Json.obj("update" -> installationEventDao.update(event, user), "insert" -> 0,
            "delete" -> 0).toString()
        })

  def getInstallationEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(InstallationEvent.installationEventReads)
      .fold(error => getJsonError(logUtil, "Can't get installation id or event id"),
        input => {
          // The Reads yields (installationId, eventId) in that order, and find expects the same
          // order.
          val (installationId, eventId) = input
          Json.toJson(installationEventDao.find(installationId, eventId)).toString()
        })

  def deleteInstallationEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(InstallationEvent.installationEventReads)
      .fold(error => getJsonError(logUtil, "Can't get installation id or event id"),
        input => {
          val (installationId, eventId) = input
          // Only the delete count from the DAO is reported; update and insert are fixed at 0.
          Json.obj("update" -> 0, "insert" -> 0, "delete" -> installationEventDao.delete(installationId, eventId)).toString()
        })

  val codeRead: Reads[String] = (JsPath \ "code").read[String]
  def getInstallationEventsWithAssociated(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(codeRead)
      .fold(error => getJsonError(logUtil, "Can't get installation code \n" + JsError.toJson(error).toString(), Http.Status.BAD_REQUEST),
      instCode => {

        // Fetches every station linked to the installation identified by the code, querying with
        // the installation station type code.
        val allLinks : Seq[StationLinkDetailed] = stationLinkDao.get(instCode, StationTypeUtil.StationTypeCode(INSTALLATION))
        // Each link is sorted into a group by comparing its typeName with the lower-cased type
        // constant. Links whose type matches none of the four groups are dropped. Each group
        // converts the linked id to the type its DAO expects: left as is for installations, Int
        // for piezometry and pluviometry, Double for hydrometry.
        val instIds = allLinks.filter(l => l.typeName.equals(INSTALLATION.toLowerCase)).map(l => l.stationLinkedId)
        val piezoIds = allLinks.filter(l => l.typeName.equals(PIEZOMETRY.toLowerCase)).map(l => l.stationLinkedId.toInt)
        val hydroIds = allLinks.filter(l => l.typeName.equals(HYDROMETRY.toLowerCase)).map(l => l.stationLinkedId.toDouble)
        val pluvioIds = allLinks.filter(l => l.typeName.equals(PLUVIOMETRY.toLowerCase)).map(l => l.stationLinkedId.toInt)

        // Each of the four lookups runs even when its id list is empty.
        val instEvents = installationEventDao.getEventsByInstallations(instIds)
        val piezoEvents = piezometryEventDao.getEventsWithIds(piezoIds)
        val hydroEvents = hydrometryEventDao.getEventsWithIds(hydroIds)
        val pluvioEvents = pluviometryEventDao.getAllWithIds(pluvioIds)
        // For example, links (piezometry, 12) and (installation, 5) produce piezometry events for
        // station 12 and installation events for 5, while the hydrometry and pluviometry lists are
        // empty.
        val result = InstallationEventsLinks(instEvents, piezoEvents, hydroEvents, pluvioEvents)
        Json.toJson(result).toString()
      })
  }

  def sendByMail(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(EventUtil.eventIdAndStationIdAndEmailRead)
      .fold(
        error => {
          logUtil.error("Error validate Json to send Event by mail :\n" + JsError.toJson(error).toString())
          Json.obj("error" -> 400).toString()
        },
        eventIdAndStationIdAndEmails =>{
          val (eventId, stationId, emails) = eventIdAndStationIdAndEmails
          // The event is looked up first and then its installation, and a missing one of either
          // returns {"error":404}.
          installationEventDao.find(stationId, eventId) match {
            case Some(event) =>
              installationDao.get(stationId) match {
                case Some(installation) =>
                  // Parameters are read once, before the loop, and shared by every mail. An empty
                  // email list sends nothing but still returns success 200.
                  val parameters = sieauParametersDao.getAll()
                  emails.foreach(email => mailDao.sendMail(email, event, installation, parameters))
                  Json.obj("success" -> 200).toString()
                case None =>
                  logUtil.debug(s"Error installation: $stationId not found")
                  Json.obj("error" -> 404).toString()
              }
            case None =>
              logUtil.debug(s"Error event: $eventId not found for installation: $stationId")
              Json.obj("error" -> 404).toString()
          }
        })

}
