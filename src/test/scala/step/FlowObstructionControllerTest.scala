/*
 * Tests the flow-obstruction controller on installations 5021 and 5022, which obstructions
 * rebuilds before each test. It writes the installation rows through StepFixtures, their
 * inst_obstacles rows and one bief label in codes_sandre. The tests cover reading one or all
 * obstructions, the table route with rights and search, and the update route, which inserts when
 * no id is given.
 */
package step

import dao.installationTypes.flowObstruction.controllers.FlowObstructionController
import fr.aquasys.utils.InstallationTypeUtil.FLOW_OBSTRUCTION
import helpers.TestApp
import helpers.TestApp.{call, count}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsArray, Json}
import step.StepFixtures._

class FlowObstructionControllerTest {
  lazy val ctl = TestApp.get[FlowObstructionController]

  def obstructions(): Unit = {
    installations((5021, FLOW_OBSTRUCTION, "S5021", 1), (5022, FLOW_OBSTRUCTION, "S5022", 2))
    // The riviere = 'stp new' clause also removes the row the insert test files under a new
    // installation id, which falls outside the 5000-5999 range.
    TestApp.sql("delete from inst_obstacles where codeinstallation between 5000 and 5999 or riviere = 'stp new'",
      "insert into inst_obstacles(codeinstallation, codebief, riviere, ouvragereference) values (5021, 5001, 'stp loire', true), (5022, null, 'stp cher', null)",
      "delete from codes_sandre where champ = 'OBSTACLE.BIEF' and code = 5001", "insert into codes_sandre values ('OBSTACLE.BIEF', 5001, 'stp bief')")
  }

  @Test def readsAllAndOne(): Unit = {
    obstructions()
    // Only non-null columns appear in the reply, so 5021's expected JSON lists just these four
    // fields.
    val one = Json.parse("""{"id":5021,"biefCode":5001,"river":"stp loire","referenceWork":true}""")
    assertTrue(call(ctl.getAllFlowObstruction, "{}").as[JsArray].value.contains(one))
    assertEquals(one, call(ctl.getFlowObstruction, """{"id":5021}"""))
    assertEquals(Json.obj("error" -> 404), call(ctl.getFlowObstruction, """{"id":5999}"""))
    // An unknown id gives 404, and an id of the wrong type gives 400.
    assertEquals(Json.obj("error" -> 400), call(ctl.getFlowObstruction, """{"id":"x"}"""))
  }

  @Test def tableFollowsRightsAndFilters(): Unit = {
    obstructions()
    // Rights follow the login passed as call's third argument: the user field inside the input
    // stays "x" while the counts change with the login; filterIds limits rows to the two fixture
    // installations.
    def table(input: String, user: String = "stp_admin") = call(ctl.flowObstructionTable,
      s"""{"flowObstructionTableInput":{"user":"x","filterIds":[5021,5022]$input},"module":"INSTALLATION"}""", user)
    // Each row holds the id, the installation name and the bief label, which is null for 5022
    // since it has no bief.
    assertEquals(Json.parse("""{"count":2,"data":[[5021,"stp inst 5021","stp bief"," []"],[5022,"stp inst 5022",null," []"]]}"""), table(""))
    // The search matches the bief label regardless of case.
    assertEquals(Json.parse("""{"count":1,"data":[[5021,"stp inst 5021","stp bief"," []"]]}"""), table(""","searchValue":"STP BIEF""""))
    // stp_user only has rights on 5021, the first installation given to installations; stp_none
    // has none, and input without filterIds gives 400.
    assertEquals(1, (table("", "stp_user") \ "count").as[Int])
    assertEquals(Json.parse("""{"count":0,"data":[]}"""), table("", "stp_none"))
    assertEquals(Json.obj("error" -> 400), call(ctl.flowObstructionTable, """{"flowObstructionTableInput":{"user":"x"}}"""))
  }

  @Test def updateInsertsWithoutIdAndUpdatesWithOne(): Unit = {
    obstructions()
    // Sending an id updates the existing row.
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0),
      call(ctl.updateFlowObstruction, """{"id":5022,"validityDate":1580428800000,"river":"stp vienne","watershed2":2.5}"""))
    // The read-back lists only the fields that were set: 5022 has no bief, and its null
    // referenceWork stays out.
    assertEquals(Json.parse("""{"id":5022,"validityDate":1580428800000,"watershed2":2.5,"river":"stp vienne"}"""),
      call(ctl.getFlowObstruction, """{"id":5022}"""))
    // Without id a new row is inserted.
    assertEquals(Json.obj("insert" -> 1, "update" -> 0, "delete" -> 0), call(ctl.updateFlowObstruction, """{"river":"stp new"}"""))
    // filed under a new installation of its own type
    assertEquals(1, count("inst_obstacles o join aep_installations i using (codeinstallation)", "riviere = 'stp new' and typeinstallation = 4"))
    // A wrong-typed id on update gives 500, not the 400 of the read route.
    assertEquals(Json.obj("error" -> 500), call(ctl.updateFlowObstruction, """{"id":"x"}"""))
  }
}
