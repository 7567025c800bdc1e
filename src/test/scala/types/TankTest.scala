/*
 * Tests the tank controller on 4301 (status 2, type 1, 3 tanks) and 4302 (no type, 1 tank). 4301
 * is linked to two contributors. 4301 is an administrator since a year ago, with reference REF1,
 * and 4302 is an operator whose link ended a year ago. The tests check the list of agricultural
 * tanks, creation of a tank with its inst_reservoir_gc row, and the table view. In the table view,
 * only current contributor links count for display and filters.
 */
package types

import controllers.controller.InstallationTankController
import fr.aquasys.utils.InstallationTypeUtil.TANK
import helpers.TestApp
import helpers.TestApp.{call, count}
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.{JsNumber, JsString, JsValue, Json}
import types.InstallationTypeFixtures._

class TankTest {
  private lazy val ctl = TestApp.get[InstallationTankController]
  /**
   * A SQL subquery template: the first %s completes the parameter name contributorType<Name> of
   * module SIEAU, and the second is the fallback when that parameter is missing. The result is
   * cast to integer, so seeded links use the type codes the database is set up with.
   */
  private val contributorType = "(select coalesce((select valeur from parametres where parametre = 'contributorType%s' and module = 'SIEAU'), '%s')::integer)"

  /** 4301 has a current administrator and a past operator. */
  private def tanks(): Unit = reset(Seq(4301, 4302), installation(4301, TANK, "Cuve A", status = "2"), installation(4302, TANK, "Cuve B"),
    "insert into inst_reservoir_gc values (4301, 1, 3)", "insert into inst_reservoir_gc values (4302, null, 1)",
    "delete from intervenants where codeintervenant in (4301, 4302)", "insert into intervenants values (4301, 'Admin typ'), (4302, 'Exploitant typ')",
    s"insert into lien_installations_intervenants values (4301, 4301, now() - interval '1 year', null, ${contributorType.format("Administrator", "0")}, 'REF1')",
    s"insert into lien_installations_intervenants values (4301, 4302, now() - interval '2 year', now() - interval '1 year', ${contributorType.format("Operator", "4")}, null)")

  /**
   * Integer division keeps ids 4300–4399: 4301 / 100 = 43.
   */
  private def myTanks(js: JsValue) = js.as[Seq[JsValue]].filter(t => (t \ "id").as[Int] / 100 == 43)

  @Test def allAgriTanks(): Unit = {
    tanks()
    // 4302's null typereservoir leaves tankType out of its object rather than writing null.
    assertEquals(Seq(Json.obj("id" -> 4301, "code" -> "TYP4301", "name" -> "Cuve A", "tankType" -> 1, "nbTanks" -> 3), Json.obj("id" -> 4302,
      "code" -> "TYP4302", "name" -> "Cuve B", "nbTanks" -> 1)), myTanks(call(ctl.getAllAgriTanks, "{}")))
  }

  @Test def createAgriTank(): Unit = {
    // The new id is unknown beforehand, so earlier tanks of this test are removed by name instead
    // of through reset.
    TestApp.sql("delete from aep_installations where nom = 'Cuve typ'")
    val id = (call(ctl.createAgriTank, """{"tank":{"name":"Cuve typ","townCode":"T4300","tankType":2,"nbTanks":4}}""") \ "id").as[Int]
    assertEquals(1, count("aep_installations", s"codeinstallation = $id and nom = 'Cuve typ' and typeinstallation = $TANK"))
    assertEquals(1, count("inst_reservoir_gc", s"codeinstallation = $id and typereservoir = 2 and nbcuves = 4"))
    // A body without the "tank" wrapper gives 500.
    assertEquals(Json.obj("error" -> 500), call(ctl.createAgriTank, """{"name":"Cuve typ"}"""))
  }

  @Test def tableRightsFiltersAndPreview(): Unit = {
    tanks()
    users(4301)
    val ids = """"filterIds":[4301,4302]"""
    val (n, lines) = table(ctl.tankTable, "tankTableInput", ids)
    // The ids are sorted before comparing, so this check does not depend on line order.
    assertEquals((2, Seq(4301, 4302)), (n, lines.map(_.head.as[Int]).sorted))
    // the current administrator shows, the former operator doesn't
    val line = lines.find(_.head == JsNumber(4301)).get
    // Columns 13, 16 and 17 hold the reference REF1, contributor id 4301 and name "Admin typ".
    assertEquals(Seq(JsString("REF1"), JsNumber(4301), JsString("Admin typ")), Seq(13, 16, 17).map(line(_)))
    assertEquals(Seq(4301), table(ctl.tankTable, "tankTableInput", ids, "typ_user")._2.map(_.head.as[Int]))
    assertEquals((0, Nil), table(ctl.tankTable, "tankTableInput", ids, "typ_none"))
    // Each filter keeps only 4301: only it has status 2, its current contributor is named "Admin
    // typ", and its referent is 4301.
    Seq(""""status":2""", """"searchValue":"admin typ"""", """"referentIds":[4301]""").foreach(f =>
      assertEquals(Seq(4301), table(ctl.tankTable, "tankTableInput", s"""$ids,$f""")._2.map(_.head.as[Int])))
    // Operator 4302's link has ended, so filtering on it gives no tank.
    assertEquals(0, table(ctl.tankTable, "tankTableInput", s"""$ids,"operatorIds":[4302]""")._1)
    assertEquals((2, 1), table(ctl.tankTable, "tankTableInput", s"""$ids,"previewSize":1""") match { case (c, l) => (c, l.size) })
    // An input with only the user, without filterIds, gives 400.
    assertEquals(Json.obj("error" -> 400), call(ctl.tankTable, """{"tankTableInput":{"user":"typ_admin"}}"""))
  }
}
