/*
 * Tests the territory routes on four installations in town S5031. Industrial sites 5031 to 5033
 * have first and second activities, 5031 and 5032 declare emissions, and STEP 5034 has reject type
 * 5031. territory rebuilds these rows before each test. Most checks use contains because other
 * data in the database can appear in the same lists.
 */
package step

import controllers.controller.TerritoryController
import dao.installationTypes.referentials.controllers.InstallationReferentialsController
import fr.aquasys.utils.InstallationTypeUtil.{INDUSTRIAL_SITE, STEP}
import helpers.TestApp
import helpers.TestApp.{Route, call}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsArray, JsValue, Json}
import step.StepFixtures._

class TerritoryControllerTest {
  lazy val ctl = TestApp.get[TerritoryController]

  def territory(): Unit = {
    installations((5031, INDUSTRIAL_SITE, "S5031", 1), (5032, INDUSTRIAL_SITE, "S5031", 1), (5033, INDUSTRIAL_SITE, "S5031", 1), (5034, STEP, "S5031", 1))
    // The P503% delete also covers P5032, which is never reinserted, so replies for P5032 carry no
    // label.
    TestApp.sql("delete from inst_sites_indus where codeinstallation between 5000 and 5999",
      "delete from inst_emissions where codeinstallation between 5000 and 5999",
      "delete from inst_step where codeinstallation between 5000 and 5999",
      "delete from activites where code like 'A50%'", "delete from analyses_parametres where code like 'P503%'",
      "delete from codes_sandre where champ = 'INSTALLATIONS.TYPEREJET' and code = 5031",
      "insert into activites values ('A5031', 'stp peinture'), ('A5032', 'stp bois'), ('A5033', 'stp verre')",
      """insert into inst_sites_indus(codeinstallation, siret, codeactivite, codeactivite2) values (5031, 'SIR5031', 'A5031', null),
        (5032, 'SIR5032', 'A5031', 'A5032'), (5033, 'SIR5033', 'A5032', null)""",
      "insert into inst_emissions values (5031, 'P5031', 1), (5032, 'P5031', 2), (5032, 'P5032', 5)",
      "insert into analyses_parametres values ('P5031', 'stp zinc', null)",
      "insert into inst_step values (5034, 5031)", "insert into codes_sandre values ('INSTALLATIONS.TYPEREJET', 5031, 'stp lagune')")
  }

  /**
   * Calls a route and returns its reply as a sequence; the test fails if the reply is not a JSON
   * array.
   */
  def list(route: Route, body: String = "{}"): Seq[JsValue] = call(route, body).as[JsArray].value

  @Test def readsActivitiesOfTheSitesAndTheReferential(): Unit = {
    territory()
    val used = list(ctl.getTerritoryActivities)
    // A5032 is listed because 5032 and 5033 use it; A5033 is missing because no site uses it,
    // though the referential below lists it.
    assertTrue(used.contains(Json.obj("code" -> "A5032", "label" -> "stp bois")) && !used.exists(a => (a \ "code").as[String] == "A5033"))
    val all = list(TestApp.get[InstallationReferentialsController].getActivities)
    assertTrue(all.contains(Json.obj("code" -> "A5033", "label" -> "stp verre")))
    val stats = list(ctl.getIndustrialSiteActivityStat)
    // A5031 is the first activity of both 5031 and 5032, hence two sites.
    assertTrue(stats.contains(Json.obj("activityCode" -> "A5031", "label" -> "stp peinture", "nbSites" -> 2)))
  }

  @Test def readsTheDiagnosis(): Unit = {
    territory()
    // 5034 is the STEP with reject type 5031, labelled stp lagune.
    assertTrue(list(ctl.getTerritoryDiagnosis).contains(Json.obj("stat" -> "stp lagune", "value" -> 1)))
  }

  @Test def readsPollutantsAndTheirEmissions(): Unit = {
    territory()
    assertTrue(list(ctl.getTerritoryPollutants).contains(Json.obj("parameterCode" -> "P5031", "label" -> "stp zinc")))
    val emissions = list(ctl.getTerritoryPollutantsEmissions)
    // Emissions are summed per parameter over installations: P5031 gives 1 + 2 = 3, and P5032
    // gives 5 with no label.
    assertTrue(emissions.contains(Json.obj("parameterCode" -> "P5031", "label" -> "stp zinc", "emission" -> 3)))
    assertTrue(emissions.contains(Json.obj("parameterCode" -> "P5032", "emission" -> 5)))
  }

  @Test def readsEmissionsByActivityAndDeclarations(): Unit = {
    territory()
    // Of the sites using A5032, only 5032 declares P5031, so it is the only row; its reply shows
    // activityCode A5031, its first activity, with emission 2.
    assertEquals(Json.parse("""[{"idInstallation":5032,"name":"stp inst 5032","activityCode":"A5031","parameterCode":"P5031","emission":2}]"""),
      call(ctl.getEmissionsByActivity, """{"code":"P5031","categActivity":"A5032"}"""))
    // Without categActivity the route gives 400.
    assertEquals(Json.obj("error" -> 400), call(ctl.getEmissionsByActivity, """{"code":"P5031"}"""))
    // The declarations of 5032 come in the order P5031 then P5032; a string installation code
    // gives 400.
    assertEquals(Seq("P5031" -> 2.0, "P5032" -> 5.0), list(ctl.getEmissionsDeclarations, """{"codeInstallation":5032}""")
      .map(e => ((e \ "parameterCode").as[String], (e \ "emission").as[Double])))
    assertEquals(Json.obj("error" -> 400), call(ctl.getEmissionsDeclarations, """{"codeInstallation":"5032"}"""))
  }

  @Test def exportsActivitiesAndEmissions(): Unit = {
    territory()
    // 5032 appears in the activity export with its second activity, A5032.
    assertTrue(list(ctl.getTerritorySpecificExportActivities).contains(Json.parse(
      """{"id":5032,"name":"stp inst 5032","siret":"SIR5032","activityCode":"A5032","activityLabel":"stp bois"}""")))
    assertTrue(list(ctl.getTerritorySpecificExportPollutantsEmissions).contains(Json.parse(
      """{"id":5031,"name":"stp inst 5031","siret":"SIR5031","parameterCode":"P5031","parameterLabel":"stp zinc","emission":1}""")))
  }

  @Test def readsEstablishmentsWithDischarges(): Unit = {
    territory()
    // 5031 and 5032 declare emissions and 5033 none, so only the first two are returned as
    // establishments with discharges.
    val ids = list(ctl.getEstablishmentWithDischarges).map(s => (s \ "id").as[Int])
    assertTrue(ids.contains(5031) && ids.contains(5032) && !ids.contains(5033))
  }
}
