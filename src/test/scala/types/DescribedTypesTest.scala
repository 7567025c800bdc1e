package types

import controllers.controller._
import helpers.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json
import types.Fx._

/** Capture, lifting, pumping, tank and treatment stations: their row, their description and its lists. */
class DescribedTypesTest {
  private lazy val capture = TestApp.get[InstallationCaptureController]
  private lazy val lifting = TestApp.get[InstallationLiftingController]
  private lazy val pumping = TestApp.get[InstallationPumpingController]
  private lazy val tank = TestApp.get[InstallationTankController]
  private lazy val treatment = TestApp.get[InstallationTreatmentController]

  private def rows(table: String, id: Int) = count(s"select count(*) from $table where codeinstallation = $id")

  private def checkRead(route: Route, table: String, id: Int, body: Int => String = id => s"""{"id":$id}"""): Unit = {
    reset(Seq(id), s"insert into $table (codeinstallation) values ($id)",
      s"insert into inst_electricite_com (codeinstallation, hastelegestion, modecommunication) values ($id, true, 2)",
      s"insert into inst_equipements_detail values ($id, 1, 7, '2020-01-31 00:00:00')", s"insert into inst_preventions values ($id, 3)")
    val js = call(route, body(id))
    assertEquals(Json.obj("hasTeleManagement" -> true, "communicationMode" -> 2), (js \ "electricity").get)
    assertEquals(Json.arr(3), (js \ "preventions").get)
    assertEquals(Json.arr(Json.obj("equipmentCode" -> 7, "equipmentIndex" -> 1, "installationDate" -> 1580428800000L)), (js \ "equipments").get)
    assertEquals(Seq(id, 0), Seq((js \ "idStation").as[Int], (js \ "securities").as[Seq[Int]].size))
    assertEquals(notFound, call(route, body(4999)))
  }

  /** A new station is inserted; then its one-row tables are replaced and only the lists sent are. */
  private def checkUpdate(route: Route, table: String, id: Int, own: String = ""): Unit = {
    reset(Seq(id))
    val data = s"""{"idStation":$id,$own"siteAccess":{"fenceHeight":1.5,"closingBrand":"B"},"securities":[{"placement":1,"protectionType":2}],"preventions":[1,3]}"""
    assertEquals(updated, call(route, s"""{"user":"typ_u","data":$data}"""))
    assertEquals(Seq(1, 1, 1, 2), Seq(table, "inst_acces_site", "inst_securite", "inst_preventions").map(rows(_, id)))
    assertEquals(updated, call(route, s"""{"user":"typ_u","data":{"idStation":$id,$own"preventions":[4]}}"""))
    assertEquals(Seq(1, 0, 1, 1), Seq(table, "inst_acces_site", "inst_securite", "inst_preventions").map(rows(_, id)))
    assertEquals(1, count(s"select count(*) from inst_preventions where codeinstallation = $id and systemeprevention = 4"))
  }

  private def checkLinks(route: Route, table: String, id: Int): Unit = {
    reset(Seq(id))
    val links = s"""{"user":"typ_u","links":{"idStation":$id,"staffSafeties":[{"protectionCode":2,"integrated":true},{"protectionCode":5}]}}"""
    assertEquals(notFound, call(route, links))
    assertEquals(0, rows("inst_securite_personnel", id))
    TestApp.sql(s"insert into $table (codeinstallation) values ($id)", s"insert into inst_preventions values ($id, 1)")
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), call(route, links))
    assertEquals(Seq(2, 1), Seq(rows("inst_securite_personnel", id), rows("inst_preventions", id)))
  }

  @Test def captureRead(): Unit = checkRead(capture.getInstallationCapture, "inst_captages", 4001)
  @Test def captureUpdate(): Unit = checkUpdate(capture.updateInstallationCapture, "inst_captages", 4002)
  @Test def captureLinks(): Unit = checkLinks(capture.updateCaptureLinks, "inst_captages", 4003)
  // The lifting read takes a bare id
  @Test def liftingRead(): Unit = checkRead(lifting.getInstallationLifting, "inst_relevages", 4011, _.toString)
  @Test def liftingUpdate(): Unit = checkUpdate(lifting.updateInstallationLifting, "inst_relevages", 4012)
  @Test def liftingLinks(): Unit = checkLinks(lifting.updateLiftingLinks, "inst_relevages", 4013)
  @Test def pumpingRead(): Unit = checkRead(pumping.getInstallationPumping, "inst_pompages", 4021)
  @Test def pumpingUpdate(): Unit = checkUpdate(pumping.updateInstallationPumping, "inst_pompages", 4022)
  @Test def pumpingLinks(): Unit = checkLinks(pumping.updatePumpingLinks, "inst_pompages", 4023)
  @Test def treatmentRead(): Unit = checkRead(treatment.getInstallationTreatment, "inst_traitements", 4031)
  @Test def treatmentUpdate(): Unit = checkUpdate(treatment.updateInstallationTreatment, "inst_traitements", 4032)
  @Test def tankRead(): Unit = checkRead(tank.getInstallationTank, "inst_reservoir_gc", 4041)
  @Test def tankLinks(): Unit = checkLinks(tank.updateTankLinks, "inst_reservoir_gc", 4043)

  @Test def tankUpdate(): Unit = {
    checkUpdate(tank.updateInstallationTank, "inst_reservoir_gc", 4042, """"tankType":2,"nbTanks":3,""")
    assertEquals(1, count("select count(*) from inst_reservoir_gc where codeinstallation = 4042 and typereservoir = 2 and nbcuves = 3"))
    assertEquals(3, (call(tank.getInstallationTank, """{"id":4042}""") \ "nbTanks").as[Int])
  }

  @Test def badInputs(): Unit = Seq[(Route, String)]((capture.getInstallationCapture _) -> "4001", (lifting.getInstallationLifting _) -> """{"id":4011}""",
    (pumping.updateInstallationPumping _) -> """{"data":{"idStation":4022}}""", (tank.updateTankLinks _) -> """{"user":"u","links":{}}""")
    .foreach { case (route, body) => assertEquals(Json.obj("error" -> 500), call(route, body)) }
}
