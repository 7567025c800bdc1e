/*
 * Calls the visit controller's routes directly: read by campaign and installation, update, the
 * listing per installation, and the combined save of a visit, an installation and its type, which
 * rolls back on failure. Each visit is rebuilt with comment "before", so a later read shows
 * whether a write happened. Malformed messages answer 500.
 */
package events

import anorm.SqlParser.str
import controllers.controller.VisitController
import events.EventFixtures._
import helpers.TestApp
import helpers.TestApp.call
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import play.api.libs.json.Json

import scala.util.Try

class VisitControllerTest {
  lazy val ctrl: VisitController = TestApp.get[VisitController]

  /**
   * The visit's site is its own id, so in these fixtures idVisit equals idInstallation.
   */
  def visit(id: Int, campaign: Int): Unit = TestApp.sql(s"delete from campagnes_visites where idvisite = $id",
    s"insert into campagnes_visites (idvisite, codecampagne, codesite, datevisite, commentaire) values ($id, $campaign, $id, '2024-02-01', 'before')")

  def row(sql: String): String = query(sql, str(1).single)

  @Test def readAVisitByCampaignAndInstallation(): Unit = {
    visit(3101, 3100)
    val read = call(ctrl.getVisit, Json.obj("idInstallation" -> 3101, "idCampaign" -> 3100).toString)
    // Visit 3101 reads back with campaign 3100 and installation 3101, since its site is its id.
    assertEquals(Seq(3101L, 3100L, 3101L), Seq("idVisit", "idCampaign", "idInstallation").map(k => (read \ k).as[Long]))
    assertEquals("before", (read \ "comment").as[String])
  }

  @Test def updateAVisit(): Unit = {
    visit(3102, 3100)
    val reply = call(ctrl.updateVisit, Json.obj("idVisit" -> 3102, "user" -> "evt_visitor",
      "visit" -> Json.obj("visitDate" -> 1700000000000L, "comment" -> "after")).toString)
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0), reply)
    // The caller login here is the default admin, yet loginmaj is the body's user evt_visitor.
    assertEquals("after evt_visitor", row("select commentaire || ' ' || loginmaj from campagnes_visites where idvisite = 3102"))
  }

  @Test def visitsOfAnInstallationByCampaign(): Unit = {
    visit(3103, 3103)
    // Installation 3103 is in two campaigns: 3103 has a visit and 3104 has none.
    TestApp.sql("delete from campagnes_sites where codesite = 3103", "insert into campagnes_sites values (3103, 3103), (3104, 3103)")
    val visits = call(ctrl.getInstallationVisits, Json.obj("idInstallation" -> 3103).toString)
    // A campaign without a visit is listed with only idCampaign and idInstallation. visitDate is
    // copied from the reply itself, so only its presence is checked.
    assertEquals(Json.arr(Json.obj("idCampaign" -> 3103, "idInstallation" -> 3103, "idVisit" -> 3103, "visitDate" -> (visits \ 0 \ "visitDate").as[Long]),
      Json.obj("idCampaign" -> 3104, "idInstallation" -> 3103)), visits)
  }

  @Test def visitInstallationAndTypeSavedInOneTransaction(): Unit = {
    installation(3105)
    visit(3105, 3100)
    // The installation's step starts with typerejet 1; the message below sets it to 2.
    TestApp.sql("delete from inst_step where codeinstallation = 3105", "insert into inst_step values (3105, 1)")
    val message = (creation: Long) => Json.obj("idVisit" -> 3105, "user" -> "evt_visitor", "visit" -> Json.obj("comment" -> "saved"),
      "installation" -> Json.obj("id" -> 3105, "code" -> "EVT3105", "name" -> "renamed", "creationDate" -> creation),
      "step" -> Json.obj("idStation" -> 3105, "rejectType" -> 2))
    // Reads the comment, the installation name and typerejet of 3105 in one row, so one check
    // covers all three writes.
    val state = "select commentaire || ' ' || nom || ' ' || typerejet from campagnes_visites, aep_installations, inst_step" +
      " where idvisite = 3105 and aep_installations.codeinstallation = 3105 and inst_step.codeinstallation = 3105"
    // A date PostgreSQL can't store fails the installation's update: the visit written before it is rolled back.
    assertTrue(Try(call(ctrl.updateVisitAndInstallation, message(Long.MaxValue / 10).toString)).isFailure)
    // After the failure all three values are the fixtures' own: "before", "Installation 3105" and
    // 1.
    assertEquals("before Installation 3105 1", row(state))
    // A good date updates one row in each of the three tables, so the update count is 3.
    assertEquals(Json.obj("update" -> 3, "insert" -> 0, "delete" -> 0), call(ctrl.updateVisitAndInstallation, message(1700000000000L).toString))
    assertEquals("saved renamed 2", row(state))
  }

  @Test def malformedMessages(): Unit = {
    val error = Json.obj("error" -> 500)
    // Each message lacks a field its route needs: idCampaign, visit, idInstallation, then
    // installation and step.
    assertEquals(error, call(ctrl.getVisit, Json.obj("idInstallation" -> 1).toString))
    assertEquals(error, call(ctrl.updateVisit, Json.obj("idVisit" -> 1, "user" -> "u").toString))
    assertEquals(error, call(ctrl.getInstallationVisits, Json.obj().toString))
    assertEquals(error, call(ctrl.updateVisitAndInstallation, Json.obj("idVisit" -> 1, "user" -> "u", "visit" -> Json.obj()).toString))
  }
}
