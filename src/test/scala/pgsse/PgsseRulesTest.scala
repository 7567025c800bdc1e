/*
 * Checks the rules shared by the PGSSE routes of PgsseController against the fixture. These are
 * which diagnostics each login may see and how search parameters become SQL conditions and
 * filters. They also include how danger scores split into low, medium and high under the
 * PGSSE_LOW_DANGER and PGSSE_HIGH_DANGER parameters, and which malformed bodies give 400 or 500.
 * The last rules are where exports are written and that a route also answers over RabbitMQ. Every
 * test starts from PgsseFixture.reset, so parameters inserted by one test are gone in the next.
 */
package pgsse

import fr.aquasys.rabbitmq.api.constant.PgsseRouting
import helpers.TestApp
import helpers.TestApp.{Route, call, count}
import org.junit.Assert._
import org.junit.{Before, Test}
import pgsse.PgsseFixture._
import play.api.libs.json.{JsArray, Json}
import util.{PgsseUtil, SearchParameters}

/** The rules the PGSSE routes rest on: rights, search parameters, danger thresholds, error replies, export paths. */
class PgsseRulesTest {
  @Before def setUp(): Unit = reset()

  /**
   * Reads idDiag from each reply element, drops ids outside the fixture range and removes
   * duplicates before sorting, so a diagnostic listed more than once counts once; with the default
   * params {} the result depends only on the user's rights.
   */
  private def diagnosticIds(route: Route, user: String, params: String = "{}"): Seq[Int] =
    call(route, s"""{"user":"$user","params":$params}""").as[JsArray].value
      .map(d => (d \ "idDiag").as[Int]).filter(id => id >= 1000 && id < 2000).distinct.sorted

  @Test def rightsFilter(): Unit = {
    // The same rights hold for all three phase lists: the admin flag sees both diagnostics,
    // pgsse_user only 1001, pgsse_hab only 1002 through its habilitation, and a login absent from
    // utilisateurs sees none.
    for (route <- Seq(ctrl.getPhase1List _, ctrl.getPhase2List _, ctrl.getPhase3List _)) {
      assertEquals(Seq(1001, 1002), diagnosticIds(route, "pgsse_admin"))
      assertEquals(Seq(1001), diagnosticIds(route, "pgsse_user"))
      assertEquals(Seq(1002), diagnosticIds(route, "pgsse_hab"))
      assertEquals(Nil, diagnosticIds(route, "pgsse_nobody"))
    }
    // the phase-1 home reads no habilitation
    assertEquals(Seq(1001), diagnosticIds(ctrl.getPhase1InProgress, "pgsse_user"))
    assertEquals(Nil, diagnosticIds(ctrl.getPhase1InProgress, "pgsse_hab"))
    // The counts for pgsse_user cover only the three dangers of diagnostic 1001, scores 20, 80 and
    // 50; danger 1004 of diagnostic 1002 is not counted.
    assertEquals(Json.obj("high" -> 0, "medium" -> 1, "low" -> 2), call(ctrl.getPhase2Dashboard, """{"user":"pgsse_user","params":{}}"""))
  }

  @Test def searchParameters(): Unit = {
    assertEquals("", PgsseUtil.getConditionsFromParams(SearchParameters(None, None, None, None)))
    // Conditions come out in a fixed order, codeintervenant, then codeinstallation, then
    // identifiant, each with a leading " and ". Here the second, fourth and third arguments of
    // SearchParameters feed them.
    assertEquals(" and i.codeintervenant = 5  and au.codeinstallation = 6  and ase.identifiant = 7 ",
      PgsseUtil.getConditionsFromParams(SearchParameters(None, Some(5), Some(7), Some(6))))
    // Search ignores case, accented letters included, so RÉGIE matches Régie; the next two lines
    // match the UDI and sector names the same way.
    assertEquals(Seq(1001), diagnosticIds(ctrl.getPhase1List, "pgsse_admin", """{"search":"RÉGIE DE L'EST"}"""))
    assertEquals(Seq(1001), diagnosticIds(ctrl.getPhase1List, "pgsse_admin", """{"search":"nord"}"""))
    assertEquals(Seq(1001), diagnosticIds(ctrl.getPhase1List, "pgsse_admin", """{"search":"secteur a"}"""))
    assertEquals(Seq(1002), diagnosticIds(ctrl.getPhase1List, "pgsse_admin", """{"search":"bourg","idCollectivity":1002}"""))
    assertEquals(Seq(1001), diagnosticIds(ctrl.getPhase1List, "pgsse_admin", """{"idSector":1001,"idUdi":1001}"""))
    // A value holding quotes and an or-clause is expected to match no diagnostic rather than widen
    // the result.
    assertEquals(Nil, diagnosticIds(ctrl.getPhase1List, "pgsse_admin", """{"search":"x' or '1'='1"}"""))
  }

  @Test def dangerThresholds(): Unit = {
    val params = """{"user":"pgsse_admin","params":{"idCollectivity":1001}}"""
    // Reads the counts of the first row of getPhase2List, the only diagnostic of collectivity
    // 1001, in the order low, medium, high.
    def list: Seq[Int] = Seq("lowRisk", "mediumRisk", "highRisk").map(k => (call(ctrl.getPhase2List, params) \ 0 \ k).as[Int])
    // defaults 50 and 100; scores are 20, 80 and 200 divided by detectability 4: 50
    assertEquals(Json.obj("high" -> 0, "medium" -> 1, "low" -> 2), call(ctrl.getPhase2Dashboard, params))
    assertEquals(Seq(2, 1, 0), list)
    TestApp.sql("insert into parametres values ('PGSSE_LOW_DANGER', 'SIEAU', '10'), ('PGSSE_HIGH_DANGER', 'SIEAU', '60')")
    // With thresholds 10 and 60, scores 20 and 50 become medium and 80 becomes high.
    assertEquals(Json.obj("high" -> 1, "medium" -> 2, "low" -> 0), call(ctrl.getPhase2Dashboard, params))
    assertEquals(Seq(0, 2, 1), list)
    TestApp.sql("update parametres set valeur = 'haut' where parametre = 'PGSSE_HIGH_DANGER'")
    // With a high threshold that is not a number, all three scores, each above the low threshold
    // of 10, are counted as medium.
    assertEquals(Json.obj("high" -> 0, "medium" -> 3, "low" -> 0), call(ctrl.getPhase2Dashboard, params))
  }

  @Test def malformedMessages(): Unit = {
    val error500 = Json.obj("error" -> 500)
    val error400 = Json.obj("error" -> 400)
    // Each body lacks a field or holds one of the wrong type; a missing user or a wrong-typed id
    // gives 500 up to updateDiagnosticDangers, while the routes from updateDiagnostic on answer
    // 400.
    assertEquals(error500, call(ctrl.getSurvey, """{"idSurvey":1001}"""))
    assertEquals(error500, call(ctrl.getPhase1List, """{"params":{}}"""))
    assertEquals(error500, call(ctrl.createDiagnostic, """{"user":"pgsse_admin","idSurvey":"un"}"""))
    assertEquals(error500, call(ctrl.getDiagnostic, """{"id":"x"}"""))
    assertEquals(error500, call(ctrl.updateDiagnosticDangers, """{"user":"pgsse_admin","idDiag":1001}"""))
    assertEquals(error400, call(ctrl.updateDiagnostic, """{"user":"pgsse_admin"}"""))
    assertEquals(error400, call(ctrl.deleteCampaign, "{}"))
    assertEquals(error400, call(ctrl.deleteForm, """{"id":"1001"}"""))
    assertEquals(error400, call(ctrl.getQuestionsExport, """{"exportType":"csv"}"""))
    // deleteForm refused the string id, so form 1001 is still there.
    assertEquals(1, count("pgsse_formulaires", "idformulaire = 1001"))
  }

  @Test def exportNameLeavingExportIsRefused(): Unit = {
    assertEquals(Json.obj("error" -> 400), call(ctrl.getQuestionExportAll, """{"exportType":"csv","idSurvey":1001,"fileName":"../pgsse_evil"}"""))
    // No pgsse_evil.csv appears in the working directory, so the refused call wrote nothing there.
    assertFalse(new java.io.File("pgsse_evil.csv").exists)
    // A relative name that stays inside the export directory is accepted; the reply path prefixes
    // it with EXPORT/ and adds the extension named by exportType.
    assertEquals(Json.obj("path" -> "EXPORT/sub/pgsse_ok.csv"), call(ctrl.getQuestionExportAll, """{"exportType":"csv","idSurvey":1001,"fileName":"sub/pgsse_ok"}"""))
  }

  @Test def routeOverRabbitMQ(): Unit = {
    // Goes through the message broker with routing key, body, login and module instead of calling
    // the controller, so the reply comes back as a string and is parsed.
    val reply = Json.parse(TestApp.rpc(PgsseRouting.PGSSE_PHASE1_DIAGNOSTIC_READ, """{"id":1001}""", "pgsse_admin", "PGSSE"))
    assertEquals(1001, (reply \ "idDiag").as[Int])
    assertEquals(1001, (reply \ "link_campaigns" \ 0 \ "idCampaign").as[Int])
    // An unknown diagnostic gives a 500 error on this route.
    assertEquals(Json.obj("error" -> 500), Json.parse(TestApp.rpc(PgsseRouting.PGSSE_PHASE1_DIAGNOSTIC_READ, """{"id":1999}""", "pgsse_admin", "PGSSE")))
  }
}
