/*
 * Checks that the cavity and polluted-soil controllers read only installations of their own type,
 * using installations 5041 and 5042 created through StepFixtures.installations.
 */
package step

import dao.installationTypes.cavity.controllers.CavityController
import dao.installationTypes.pollutedSoil.controllers.PollutedSoilController
import fr.aquasys.utils.InstallationTypeUtil.{CAVITY, POLLUTED_SOIL}
import helpers.TestApp
import helpers.TestApp.call
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsArray, Json}
import step.StepFixtures._

class CavityAndPollutedSoilTest {
  lazy val cavities = TestApp.get[CavityController]
  lazy val soils = TestApp.get[PollutedSoilController]

  @Test def answersTheInstallationsOfTheirType(): Unit = {
    installations((5041, CAVITY, "S5041", 1), (5042, POLLUTED_SOIL, "S5042", 1))
    // The 9 and 10 in these expected replies must stay equal to the CAVITY and POLLUTED_SOIL
    // constants passed to installations; the polluted-soil reply further down carries no status
    // field.
    assertEquals(Json.parse("""{"id":5041,"code":"STP5041","name":"stp inst 5041","installationType":9,"townCode":"S5041","status":1}"""),
      call(cavities.getCavity, """{"id":5041}"""))
    // A polluted soil read as a cavity gives 404, and a body without id gives 400.
    assertEquals(Json.obj("error" -> 404), call(cavities.getCavity, """{"id":5042}"""))
    assertEquals(Json.obj("error" -> 400), call(cavities.getCavity, "{}"))
    assertEquals(5042, (call(soils.getPollutedSoil, """{"id":5042}""") \ "id").as[Int])
    assertEquals(Json.obj("error" -> 404), call(soils.getPollutedSoil, """{"id":5041}"""))
    val all = call(soils.getPollutedSoils, "{}").as[JsArray].value
    assertTrue(all.contains(Json.parse("""{"id":5042,"code":"STP5042","name":"stp inst 5042","installationType":10,"townCode":"S5042"}""")))
    // Other installations in the database may be listed too, so the check uses contains and only
    // requires every element to be a polluted soil.
    assertTrue(all.forall(s => (s \ "installationType").as[Int] == POLLUTED_SOIL))
  }
}
