/*
 * Calls the installation event controller's routes directly with TestApp.call: create, read,
 * update, delete, the listings, campaign visibility, events of linked stations, mail publishing
 * and error codes. Each test rebuilds its own rows under its own ids in 3000-3999. The mail test
 * reads the mail queue over RabbitMQ.
 */
package events

import anorm.SqlParser.{scalar, str}
import controllers.controller.InstallationEventController
import dao.installation.rpc.MailDao
import events.EventFixtures._
import fr.aquasys.rabbitmq.api.RpcServer
import helpers.TestApp
import helpers.TestApp.call
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import play.api.libs.json.{JsArray, JsNull, Json}

class InstallationEventControllerTest {
  /**
   * Lazy, so the application starts through TestApp only when a test first uses the controller.
   */
  lazy val ctrl: InstallationEventController = TestApp.get[InstallationEventController]

  @Test def createTakesTheNextNumberAndTheCallersLogin(): Unit = {
    installation(3001)
    // The body's user is evt_msg but the caller's login is evt_user. The read below finds evt_user
    // as updateLogin, so the login comes from the caller, not from the message.
    val reply = call(ctrl.insertInstallationEvent, Json.obj("user" -> "evt_msg",
      "event" -> Json.obj("code" -> 3001, "eventDate" -> 1700000000000L, "comment" -> "new", "eventType" -> "P")).toString, "evt_user")
    val id = (reply \ "id").as[Int]
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0, "id" -> id), reply)
    // The new number equals the greatest numero over the whole table, not only over installation
    // 3001.
    assertEquals(id, query("select max(numero) from evenements_installations", scalar[Int].single))
    val read = call(ctrl.getInstallationEvent, Json.obj("code" -> 3001, "number" -> id).toString)
    assertEquals(Seq("new", "P", "evt_user"), Seq("comment", "eventType", "updateLogin").map(k => (read \ k).as[String]))
    // The eventDate sent as epoch milliseconds comes back unchanged as "date".
    assertEquals(1700000000000L, (read \ "date").as[Long])
  }

  @Test def readAnswersTheEventOrNull(): Unit = {
    event(3002, 3002, "read")
    assertEquals("read", (call(ctrl.getInstallationEvent, Json.obj("code" -> 3002, "number" -> 3002).toString) \ "comment").as[String])
    // An unknown number answers JSON null, not a 404 error.
    assertEquals(JsNull, call(ctrl.getInstallationEvent, Json.obj("code" -> 3002, "number" -> 3999).toString))
  }

  @Test def updateRewritesTheEventUnderTheCallersLogin(): Unit = {
    event(3003, 3003)
    // As on create, the stored login is the caller's evt_upd, not the body's evt_msg.
    val reply = call(ctrl.updateInstallationEvent, Json.obj("user" -> "evt_msg",
      "event" -> Json.obj("code" -> 3003, "number" -> 3003, "comment" -> "changed", "ns" -> 2.5)).toString, "evt_upd")
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0), reply)
    // One concatenated read checks the comment, the login and ns at once; ns 2.5 reads back as
    // "2.5".
    assertEquals("changed evt_upd 2.5", query("select commentaires || ' ' || loginmaj || ' ' || ns from evenements_installations" +
      " where codeinstallation = 3003 and numero = 3003", str(1).single))
  }

  @Test def deleteRemovesTheEvent(): Unit = {
    event(3004, 3004)
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), call(ctrl.deleteInstallationEvent, Json.obj("code" -> 3004, "number" -> 3004).toString))
    assertEquals(0L, query("select count(*) from evenements_installations where codeinstallation = 3004", scalar[Long].single))
  }

  @Test def eventsOfAnInstallationAndOfAll(): Unit = {
    installation(3005)
    event(3005, 3005, "a")
    event(3005, 3006, "b")
    val ofInstallation = call(ctrl.getInstallationEvents, Json.obj("code" -> 3005).toString).as[JsArray].value
    assertEquals(Seq(3005, 3006), ofInstallation.map(e => (e \ "number").as[Int]).sorted)
    // The listing of all events is filtered down to installation 3005. Each row carries the
    // installation's identifiant EVT3005 under installationCode.
    val all = call(ctrl.getInstallationAllEvents, JsNull.toString).as[JsArray].value.filter(e => (e \ "code").as[Long] == 3005)
    assertEquals(Seq("EVT3005", "EVT3005"), all.map(e => (e \ "installationCode").as[String]))
  }

  @Test def campaignEventsOnlyForAnAdminTheAuthorOrTheContributor(): Unit = {
    event(3007, 3007, "campaign", 3007)
    // Campaign 3007 has author evt_author and the value '3070'. Among the users, only evt_contrib
    // holds 3070 and only evt_admin has the flag '1'.
    TestApp.sql("delete from campagnes where codecampagne = 3007", "insert into campagnes values (3007, 'evt_author', '3070')",
      "delete from campagnes_sites where codecampagne = 3007", "insert into campagnes_sites values (3007, 3007)",
      "delete from utilisateurs where login like 'evt_%'",
      "insert into utilisateurs values ('evt_admin', '1', 1), ('evt_author', '0', 1), ('evt_contrib', '0', 3070), ('evt_other', '0', 2)")
    // Every call uses the caller login evt_admin and changes only the body's user, so what is seen
    // depends on the body's user.
    val seen = Seq("evt_admin", "evt_author", "evt_contrib", "evt_other").map(u =>
      call(ctrl.getEventsByCampaign, Json.obj("id" -> 3007, "user" -> u).toString, "evt_admin").as[JsArray].value.size)
    // The admin, the author and the user matching 3070 each see the one event; evt_other sees
    // none.
    assertEquals(Seq(1, 1, 1, 0), seen)
  }

  @Test def associatedEventsOfTheInstallationsAndStationsLinked(): Unit = {
    installation(3008)
    installation(3009)
    event(3009, 3009, "linked")
    // Installation EVT3008 is linked to installation EVT3009 and to the three stations PZ3008,
    // HY3008 and PL3008.
    TestApp.sql("delete from lien_stations where idstation = 'EVT3008'",
      "insert into lien_stations values (7, 'EVT3008', 7, 'EVT3009'), (7, 'EVT3008', 1, 'PZ3008'), (7, 'EVT3008', 4, 'HY3008'), (7, 'EVT3008', 2, 'PL3008')")
    Seq("piezometrie" -> "PZ", "hydrometrie" -> "HY", "pluviometrie" -> "PL").foreach { case (family, prefix) =>
      // Each family gets station 3008 and one event number 1 whose comment is the family name, so
      // the three reply lists can be told apart.
      TestApp.sql(s"delete from stations_$family where id = 3008", s"insert into stations_$family values (3008, '${prefix}3008')",
        s"delete from evenements_$family where idstation = 3008", s"insert into evenements_$family values (3008, 1, null, '$family', 'T')")
    }
    val reply = call(ctrl.getInstallationEventsWithAssociated, Json.obj("code" -> "EVT3008").toString)
    assertEquals("linked", (reply \ "installation" \ 0 \ "comment").as[String])
    // The French family names of the tables map to the English keys of the reply.
    Seq("piezometry" -> "piezometrie", "hydrometry" -> "hydrometrie", "pluviometry" -> "pluviometrie").foreach { case (key, comment) =>
      assertEquals(Json.arr(Json.obj("stationId" -> 3008, "number" -> 1, "comment" -> comment, "eventType" -> "T")), (reply \ key).get)
    }
    val none = call(ctrl.getInstallationEventsWithAssociated, Json.obj("code" -> "EVT3999").toString)
    // An unknown code answers four empty arrays rather than an error.
    assertEquals(Json.obj("installation" -> Json.arr(), "piezometry" -> Json.arr(), "hydrometry" -> Json.arr(), "pluviometry" -> Json.arr()), none)
  }

  @Test def sendByMailPublishesOneMailPerAddress(): Unit = {
    installation(3010)
    event(3010, 3010, "to mail")
    TestApp.sql("delete from parametres where parametre = 'evt_sender'", "insert into parametres values ('evt_sender', 'SIEAU', 'evt@example.org')")
    val channel = RpcServer.connection(RpcServer.configuredUri(None)).createChannel()
    try {
      // The queue is declared durable and purged, so basicGet below reads only the mails of this
      // call.
      channel.queueDeclare(MailDao.MAIL_QUEUE, true, false, false, null)
      channel.queuePurge(MailDao.MAIL_QUEUE)
      val reply = call(ctrl.sendByMail, Json.obj("eventId" -> 3010, "stationId" -> 3010, "emails" -> Json.arr("a@evt.org", "b@evt.org")).toString)
      assertEquals(Json.obj("success" -> 200), reply)
      // Exactly two mails are taken with auto-ack. If fewer were published, basicGet returns null
      // and getBody fails the test.
      val mails = Seq.fill(2)(Json.parse(channel.basicGet(MailDao.MAIL_QUEUE, true).getBody))
      assertEquals(Seq("a@evt.org", "b@evt.org"), mails.map(m => (m \ "to").as[String]))
      // The subject is built from the event number, the installation's identifiant and its name.
      assertEquals("Événement 3010 de l'installation EVT3010 - Installation 3010", (mails.head \ "subject").as[String])
      assertTrue((mails.head \ "body").as[String].contains("Commentaire : to mail"))
      // Each mail carries the parametres value stored under evt_sender.
      assertEquals("evt@example.org", (mails.head \ "parameters" \ "evt_sender").as[String])
    } finally channel.close()
  }

  /**
   * Installation 3012 is deleted but its event is kept, to show that an event whose installation
   * is missing answers 404.
   */
  @Test def errorCodes(): Unit = {
    installation(3011)
    event(3011, 3011)
    TestApp.sql("delete from aep_installations where codeinstallation = 3012", "delete from evenements_installations where codeinstallation = 3012")
    event(3012, 3012)
    val mail = (event: Int, station: Int) => call(ctrl.sendByMail, Json.obj("eventId" -> event, "stationId" -> station, "emails" -> Json.arr()).toString)
    // An empty list of addresses still answers 200 for an existing event.
    assertEquals(Json.obj("success" -> 200), mail(3011, 3011))
    assertEquals(Json.obj("error" -> 404), mail(3999, 3011))
    assertEquals(Json.obj("error" -> 404), mail(3012, 3012))
    // A value of the wrong JSON type answers 400: eventId as a string, code as a string, then code
    // as a number where a string is read.
    assertEquals(Json.obj("error" -> 400), call(ctrl.sendByMail, Json.obj("eventId" -> "x").toString))
    assertEquals(Json.obj("error" -> 400), call(ctrl.getInstallationEvents, Json.obj("code" -> "3011").toString))
    assertEquals(Json.obj("error" -> 400), call(ctrl.getInstallationEventsWithAssociated, Json.obj("code" -> 3011).toString))
    // Messages missing a required field answer 500 instead.
    assertEquals(Json.obj("error" -> 500), call(ctrl.getEventsByCampaign, Json.obj("id" -> 1).toString))
    assertEquals(Json.obj("error" -> 500), call(ctrl.insertInstallationEvent, Json.obj("event" -> Json.obj()).toString))
    assertEquals(Json.obj("error" -> 500), call(ctrl.updateInstallationEvent, Json.obj("user" -> "u").toString))
    assertEquals(Json.obj("error" -> 500), call(ctrl.getInstallationEvent, Json.obj("code" -> 1).toString))
    assertEquals(Json.obj("error" -> 500), call(ctrl.deleteInstallationEvent, Json.obj("number" -> 1).toString))
  }
}
