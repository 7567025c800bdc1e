/*
 * Exercises the older danger routes of PGSSEControllerOld against the rows PgsseFixture.reset
 * inserts before every test. Each test sends a JSON body through call and checks either decoded
 * fields or the exact reply, including {"error":500} for bodies that fail to parse.
 */
package pgsse

import controllers.controller.PGSSEControllerOld
import helpers.TestApp
import helpers.TestApp.{call, count}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import pgsse.PgsseFixture._
import play.api.libs.json.{JsArray, JsNull, JsValue, Json}

/** One test per old PGSSE route of the installation module, through PGSSEControllerOld as the application builds it. */
class PgsseOldTest {
  private lazy val old = TestApp.get[PGSSEControllerOld]
  /**
   * Keeps only danger ids below 2000, so dangers from other data in the shared database drop out
   * while fixture dangers stay.
   */
  private def ids(reply: JsValue): Seq[Int] = reply.as[JsArray].value.map(d => (d \ "idDanger").as[Int]).filter(_ < 2000)

  @Before def setUp(): Unit = reset()

  @Test def readDanger(): Unit = {
    val danger = call(old.getDangerWithId, """{"id":1001}""")
    // installationType 3 is not a column of the danger insert; it equals typeinstallation of
    // installation 1001, the danger's siteCode, while severity 5 is its gravite column.
    assertEquals(Seq(1001, 7, 1001, 5, 3), Seq("idDanger", "siteType", "siteCode", "severity", "installationType").map(k => (danger \ k).as[Int]))
    // An unknown id yields JsNull rather than an error object.
    assertEquals(JsNull, call(old.getDangerWithId, """{"id":1999}"""))
  }

  @Test def deleteDanger(): Unit = {
    assertEquals(Json.obj("delete" -> 1), call(old.deleteDanger, """{"id":1002}"""))
    assertEquals(0, count("pgsse_dangers", "iddanger = 1002"))
  }

  @Test def updateDanger(): Unit = {
    // For the existing danger 1002 the expected reply is {"insert":1}; a non-numeric severity
    // gives a 500 error.
    assertEquals(Json.obj("insert" -> 1), call(old.updateDanger, """{"idDanger":1002,"idDiag":1001,"severity":3,"updateLogin":"pgsse_user"}"""))
    assertEquals(Json.obj("error" -> 500), call(old.updateDanger, """{"severity":"x"}"""))
  }

  @Test def readDangersOfSite(): Unit =
    // Danger 1002 also has code 1001 but siteType 8, so only 1001 matches.
    assertEquals(Seq(1001), ids(call(old.getPGSSEDangersWithType, """{"siteType":7,"siteCode":1001}""")))

  @Test def readDangersWithLocation(): Unit = {
    assertEquals(Seq(1001), ids(call(old.getPGSSEDangersWithLocation, s"""{"situationDate":${DateTime.now.getMillis},"user":"pgsse_user","module":"INSTALLATION"}""")))
    assertEquals(Json.obj("error" -> 500), call(old.getPGSSEDangersWithLocation, """{"situationDate":"hier","user":"pgsse_user","module":"INSTALLATION"}"""))
  }
}
