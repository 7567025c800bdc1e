package pgsse

import controllers.controller.PGSSEControllerOld
import helpers.TestApp
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import pgsse.PgsseFixture._
import play.api.libs.json.{JsArray, JsNull, JsValue, Json}

/** One test per old PGSSE route of the installation module, through PGSSEControllerOld as the application builds it. */
class PgsseOldTest {
  private lazy val old = TestApp.get[PGSSEControllerOld]
  private def ids(reply: JsValue): Seq[Int] = reply.as[JsArray].value.map(d => (d \ "idDanger").as[Int]).filter(_ < 2000)

  @Before def setUp(): Unit = reset()

  @Test def readDanger(): Unit = {
    val danger = call(old.getDangerWithId, """{"id":1001}""")
    assertEquals(Seq(1001, 7, 1001, 5, 3), Seq("idDanger", "siteType", "siteCode", "severity", "installationType").map(k => (danger \ k).as[Int]))
    assertEquals(JsNull, call(old.getDangerWithId, """{"id":1999}"""))
  }

  @Test def deleteDanger(): Unit = {
    assertEquals(Json.obj("delete" -> 1), call(old.deleteDanger, """{"id":1002}"""))
    assertEquals(0, count("select count(*) from pgsse_dangers where iddanger = 1002"))
  }

  @Test def updateDanger(): Unit = {
    assertEquals(Json.obj("insert" -> 1), call(old.updateDanger, """{"idDanger":1002,"idDiag":1001,"severity":3,"synthesis":"s","updateLogin":"pgsse_user"}"""))
    assertEquals(1, count("select count(*) from pgsse_dangers where iddanger = 1002 and gravite = 3 and synthese = 's' and loginmaj = 'pgsse_user'"))
    assertEquals(Json.obj("insert" -> 1), call(old.updateDanger, """{"idDiag":1002,"severity":2,"loginCreation":"pgsse_user"}"""))
    assertEquals(2, count("select count(*) from pgsse_dangers where iddiagnostic = 1002"))
    assertEquals(Json.obj("error" -> 500), call(old.updateDanger, """{"severity":"x"}"""))
  }

  @Test def readDangersOfSite(): Unit = {
    assertEquals(Seq(1001), ids(call(old.getPGSSEDangersWithType, """{"siteType":7,"siteCode":1001}""")))
    assertEquals(Seq(1001, 1002), ids(call(old.getPGSSEDangersWithType, """{"siteCode":1001}""")))
  }

  @Test def readDangersWithLocation(): Unit = {
    def located(user: String, date: DateTime) =
      ids(call(old.getPGSSEDangersWithLocation, s"""{"situationDate":${date.getMillis},"user":"$user","module":"INSTALLATION"}"""))
    assertEquals(Seq(1001), located("pgsse_admin", DateTime.now))
    assertEquals(Seq(1001), located("pgsse_user", DateTime.now))
    assertEquals(Nil, located("pgsse_hab", DateTime.now))
    assertEquals(Nil, located("pgsse_user", new DateTime(2020, 6, 1, 0, 0)))
    assertEquals(Json.obj("error" -> 500), call(old.getPGSSEDangersWithLocation, """{"situationDate":"hier","user":"pgsse_user","module":"INSTALLATION"}"""))
  }
}
