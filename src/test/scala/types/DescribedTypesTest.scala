/*
 * Runs the same three checks over the capture, lifting, pumping, tank and treatment controllers.
 * Each route gets its own id between 4001 and 4043, so no check sees another's rows. checkRead
 * seeds a bare row and expects it back, and expects 404 for id 4999, which these tests never
 * insert. checkUpdate posts one body twice and expects a single row. checkLinks expects 404 before
 * the type row exists and success after it. badInputs expects 500 for malformed bodies.
 */
package types

import controllers.controller._
import helpers.TestApp
import helpers.TestApp.{Route, call, count}
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json
import types.InstallationTypeFixtures._

/** Capture, lifting, pumping, tank and treatment stations: one test for each route. */
class DescribedTypesTest {
  /**
   * Each controller is fetched from TestApp only when a test first uses it.
   */
  private lazy val capture = TestApp.get[InstallationCaptureController]
  private lazy val lifting = TestApp.get[InstallationLiftingController]
  private lazy val pumping = TestApp.get[InstallationPumpingController]
  private lazy val tank = TestApp.get[InstallationTankController]
  private lazy val treatment = TestApp.get[InstallationTreatmentController]

  /**
   * body builds the request from an id; the default gives {"id":n}.
   */
  private def checkRead(route: Route, table: String, id: Int, body: Int => String = id => s"""{"id":$id}"""): Unit = {
    // The type row holds only codeinstallation, so the read is checked on its id alone.
    reset(Seq(id), s"insert into $table (codeinstallation) values ($id)")
    assertEquals(id, (call(route, body(id)) \ "idStation").as[Int])
    assertEquals(notFound, call(route, body(4999)))
  }

  /** A new station is inserted, then updated. */
  private def checkUpdate(route: Route, table: String, id: Int, own: String = ""): Unit = {
    reset(Seq(id))
    // own is spliced before preventions and must end with a comma, as in tankUpdate.
    val data = s"""{"user":"typ_u","data":{"idStation":$id,$own"preventions":[1]}}"""
    // Both calls must give the same reply: the first inserts, the second updates.
    assertEquals(updated, call(route, data))
    assertEquals(updated, call(route, data))
    assertEquals(1, count(table, s"codeinstallation = $id"))
  }

  /** Links are written only for a known station. */
  private def checkLinks(route: Route, table: String, id: Int): Unit = {
    reset(Seq(id))
    val links = s"""{"user":"typ_u","links":{"idStation":$id,"staffSafeties":[{"protectionCode":2}]}}"""
    // reset cleared the type table, so the links call finds no station and answers 404.
    assertEquals(notFound, call(route, links))
    // The type row is inserted by SQL rather than through the update route.
    TestApp.sql(s"insert into $table (codeinstallation) values ($id)")
    assertEquals(updated, call(route, links))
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

  /**
   * The tank update also sends its own fields tankType and nbTanks, ending with the comma
   * checkUpdate needs.
   */
  @Test def tankUpdate(): Unit = checkUpdate(tank.updateInstallationTank, "inst_reservoir_gc", 4042, """"tankType":2,"nbTanks":3,""")

  /**
   * Each body breaks one rule: a bare id where an object is read, an object where a bare id is
   * read, an update without user, and links without idStation. All four give 500, not the 404 of
   * an unknown station.
   */
  @Test def badInputs(): Unit = Seq[(Route, String)]((capture.getInstallationCapture _) -> "4001", (lifting.getInstallationLifting _) -> """{"id":4011}""",
    (pumping.updateInstallationPumping _) -> """{"data":{"idStation":4022}}""", (tank.updateTankLinks _) -> """{"user":"u","links":{}}""")
    .foreach { case (route, body) => assertEquals(Json.obj("error" -> 500), call(route, body)) }
}
