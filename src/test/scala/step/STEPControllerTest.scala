/*
 * Tests the STEP controller on installations 5001 to 5003, which steps rebuilds before each test.
 * 5001 and 5002 share town S5001, 5001 has reject type 5001 with basins 5101 and 5102, 5002 has a
 * null reject type, and 5003 has no inst_step row. The tests cover reading a STEP with its basins,
 * updates and basin-link replacement, and the table route with rights and filters. They also cover
 * the territory emission sums and the count of STEPs per reject type.
 */
package step

import controllers.controller.InstallationSTEPController
import fr.aquasys.utils.InstallationTypeUtil.STEP
import helpers.TestApp
import helpers.TestApp.{call, count}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsArray, Json}
import step.StepFixtures._

class STEPControllerTest {
  lazy val ctl = TestApp.get[InstallationSTEPController]

  def steps(): Unit = {
    installations((5001, STEP, "S5001", 1), (5002, STEP, "S5001", 2), (5003, STEP, "S5003", 1))
    TestApp.sql("delete from inst_step where codeinstallation between 5000 and 5999",
      "delete from inst_step_bassins where codeinstallation between 5000 and 5999",
      "insert into inst_step values (5001, 5001), (5002, null)", "insert into inst_step_bassins values (5001, 5101), (5001, 5102)",
      "delete from codes_sandre where champ = 'INSTALLATIONS.TYPEREJET' and code = 5001",
      "insert into codes_sandre values ('INSTALLATIONS.TYPEREJET', 5001, 'stp riviere')")
  }

  @Test def readsASTEPWithItsBasins(): Unit = {
    steps()
    assertEquals(Json.parse("""{"idStation":5001,"rejectType":5001,"link_basins":[{"idStation":5001,"code":5101},{"idStation":5001,"code":5102}]}"""),
      call(ctl.getInstallationSTEP, """{"id":5001}"""))
    assertEquals(Json.obj("error" -> 404), call(ctl.getInstallationSTEP, """{"id":5999}"""))
  }

  @Test def updateInsertsThenUpdates(): Unit = {
    steps()
    val step = """{"user":"stp_admin","data":{"idStation":5003,"rejectType":7,"link_basins":[{"idStation":5003,"code":5103}]}}"""
    // For 5003, which had no inst_step row, the expected reply counts two updates and no insert:
    // one for the STEP and one for its single basin, as the second call, sent without basins,
    // counts 1.
    assertEquals(Json.obj("update" -> 2, "insert" -> 0, "delete" -> 0), call(ctl.updateInstallationSTEP, step))
    assertEquals(1, count("inst_step", "codeinstallation = 5003 and typerejet = 7"))
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0),
      call(ctl.updateInstallationSTEP, """{"user":"stp_admin","data":{"idStation":5003,"rejectType":8}}"""))
    assertEquals(1, count("inst_step", "codeinstallation = 5003 and typerejet = 8"))
    // Leaving link_basins out keeps the basin written by the first call.
    assertEquals(1, count("inst_step_bassins", "codeinstallation = 5003"))
    // Without user the update fails with 500.
    assertEquals(Json.obj("error" -> 500), call(ctl.updateInstallationSTEP, """{"data":{"idStation":5003}}"""))
  }

  @Test def linksUpdateReplacesTheBasins(): Unit = {
    steps()
    // The links route replaces the basin set: 5101 and 5102 are gone and only 5109 remains.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0),
      call(ctl.updateSTEPLinks, """{"user":"stp_admin","links":{"idStation":5001,"link_basins":[{"idStation":5001,"code":5109}]}}"""))
    assertEquals(1, count("inst_step_bassins", "codeinstallation = 5001 and codebassin = 5109"))
    assertEquals(1, count("inst_step_bassins", "codeinstallation = 5001"))
    // An unknown station gives 404.
    assertEquals(Json.obj("error" -> 404), call(ctl.updateSTEPLinks, """{"user":"stp_admin","links":{"idStation":5999}}"""))
  }

  @Test def readsAllBasins(): Unit = {
    steps()
    val basins = call(ctl.getAllBasins, "{}").as[JsArray].value
    assertTrue(basins.contains(Json.obj("idStation" -> 5001, "code" -> 5102)))
  }

  @Test def tableFollowsRightsAndFilters(): Unit = {
    steps()
    // Links intervenant 5001 to installation 5001 from a year ago with no end date. Its type is
    // the contributorTypeAdministrator parameter, or 0 when that parameter is absent.
    TestApp.sql("delete from intervenants where codeintervenant = 5001", "insert into intervenants values (5001, 'stp admin co')",
      "delete from lien_installations_intervenants where codeinstallation = 5001",
      "insert into lien_installations_intervenants values (5001, 5001, now() - interval '1 year', null, " +
        "coalesce((select valeur from parametres where parametre = 'contributorTypeAdministrator' and module = 'SIEAU'), '0')::integer, 'REF5001')")
    def table(input: String, user: String = "stp_admin") =
      // input follows a comma after filterIds, so every call must pass at least one field to keep
      // the body valid JSON.
      call(ctl.STEPTable, s"""{"stepTableInput":{"user":"x","filterIds":[5001,5002,5003],$input},"module":"INSTALLATION"}""", user)
    val all = table(""""forceLoad":true""")
    // 5003 is counted although it has no inst_step row.
    assertEquals(3, (all \ "count").as[Int])
    // The view has no order: the row of 5001 is looked up
    val row = (all \ "data").as[JsArray].value.map(_.as[JsArray].value).find(_.head == Json.toJson(5001)).get
    assertEquals(Json.parse("""[5001,"STP5001",2]"""), JsArray(row.take(3)))
    // A current administrator (started a year ago, no end) is named
    assertEquals(Json.parse("""["REF5001",1,null,5001,"stp admin co"]"""), JsArray(row.slice(13, 18)))
    // city S5001 keeps 5001 and 5002, status 2 keeps 5002, and the search matches the name stp
    // inst 5003.
    assertEquals(2, (table(""""city":"S5001"""") \ "count").as[Int])
    assertEquals(1, (table(""""status":2""") \ "count").as[Int])
    assertEquals(1, (table(""""searchValue":"inst 5003"""") \ "count").as[Int])
    // previewSize caps the returned rows at one; the count is not checked here.
    assertEquals(1, (table(""""previewSize":1""") \ "data").as[JsArray].value.size)
    // stp_user sees only 5001, stp_none gets an empty table, and an empty input gives 400.
    assertEquals(1, (table(""""forceLoad":true""", "stp_user") \ "count").as[Int])
    assertEquals(Json.parse("""{"count":0,"data":[]}"""), table(""""forceLoad":true""", "stp_none"))
    assertEquals(Json.obj("error" -> 400), call(ctl.STEPTable, """{"stepTableInput":{}}"""))
  }

  @Test def territoryEmissionsFilterOnlyWhenGiven(): Unit = {
    steps()
    // Each row holds town, category, activity, a basin number, parameter and emission; the
    // artisans route reads only the ARTISANS rows.
    TestApp.sql("delete from step_emissions_territoire where codecommune = 'S5001'",
      "delete from analyses_parametres where code = 'P5001'", "insert into analyses_parametres values ('P5001', 'stp azote', null)",
      """insert into step_emissions_territoire values ('S5001', 'ARTISANS', 'A1', 1, 'P5001', 1.5), ('S5001', 'ARTISANS', 'A2', 2, 'P5001', 2),
        ('S5001', 'ARTISANS', 'A1', 2, 'P5002', 4), ('S5001', 'INDUSTRIES', 'A1', 1, 'P5001', 10), ('S5001', 'ABONNES', null, null, 'P5001', 7)""")
    def artisans(filters: String) = call(ctl.getArtisansEmissions, s"""{"code":"S5001"$filters}""")
    // Without filters, emissions are summed per parameter: P5001 gives 1.5 + 2 = 3.5. P5002 has no
    // analyses_parametres row, so its label is left out.
    assertEquals(Json.parse("""[{"parameterCode":"P5001","label":"stp azote","emission":3.5},{"parameterCode":"P5002","emission":4}]"""), artisans(""))
    // activities [A1] keeps the A1 rows only: P5001 1.5 and P5002 4.
    assertEquals(Json.parse("""[{"parameterCode":"P5001","label":"stp azote","emission":1.5},{"parameterCode":"P5002","emission":4}]"""),
      artisans(""","activities":["A1"]"""))
    // basins [2] keeps basin 2: P5001 2 from A2 and P5002 4.
    assertEquals(Json.parse("""[{"parameterCode":"P5001","label":"stp azote","emission":2},{"parameterCode":"P5002","emission":4}]"""),
      artisans(""","basins":[2]"""))
    // Both filters apply together, so only the A1 row in basin 2 remains and P5001 drops out.
    assertEquals(Json.parse("""[{"parameterCode":"P5002","emission":4}]"""), artisans(""","activities":["A1"],"basins":[2]"""))
    // The industries route reads the INDUSTRIES row, and the ABONNES row, with no activity or
    // basin, gives 7 for domestic subscribers.
    assertEquals(Json.parse("""[{"parameterCode":"P5001","label":"stp azote","emission":10}]"""),
      call(ctl.getIndustriesEmissions, """{"code":"S5001","activities":["A1"]}"""))
    assertEquals(Json.parse("""[{"parameterCode":"P5001","label":"stp azote","emission":7}]"""),
      call(ctl.getDomesticSubscribersEmissions, """{"code":"S5001"}"""))
    // A basins value that is not an array gives 500.
    assertEquals(Json.obj("error" -> 500), artisans(""","basins":"x""""))
  }

  @Test def territoryDiagnosisCountsSTEPByRejectType(): Unit = {
    steps()
    // Only S5001 installations count: 5001 under its label stp riviere, and 5002, with no reject
    // type, under Inconnu.
    assertEquals(Json.parse("""[{"stat":"stp riviere","value":1},{"stat":"Inconnu","value":1}]"""),
      call(ctl.getSTEPTerritoryDiagnosis, """{"code":"S5001"}"""))
  }
}
