/*
 * Tests the borehole controller against rows seeded through the shared fixtures. boreholes()
 * clears ids 4101–4104 and inserts aquifer 4100, town T4100, boreholes 4101 and 4102 and tank
 * 4103. It then adds depth and stop date rows, one aquifer link and three usages. Each test
 * reseeds first, so no test depends on the order they run in. Together the tests cover the full
 * list, a single read, insert then update, link replacement and the table view with user rights,
 * filters and preview size.
 */
package types

import dao.installationTypes.borehole.controllers.InstallationBoreholeController
import fr.aquasys.utils.InstallationTypeUtil.{BOREHOLE, TANK}
import helpers.TestApp
import helpers.TestApp.{call, count}
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.{JsNumber, JsString, JsValue, Json}
import types.InstallationTypeFixtures._

class BoreholeTest {
  private lazy val ctl = TestApp.get[InstallationBoreholeController]

  /**
   * 4104 is in the reset list, though boreholes() never inserts it, so rows left by
   * updateInsertsThenUpdates are cleared too. The aquifer and town are deleted by code because
   * reset only clears tables keyed by codeinstallation. Usages of 4101 go in as 2 then 1 so the
   * reads can check ordering.
   */
  private def boreholes(): Unit = reset(Seq(4101, 4102, 4103, 4104),
    "delete from aquiferes where code = 4100", "insert into aquiferes values (4100, 'Aquifère typ')",
    "delete from communes where codecommune = 'T4100'", "insert into communes values ('T4100', 'Typville')",
    installation(4101, BOREHOLE, "Forage A", "'T4100'"), installation(4102, BOREHOLE, "Forage B"), installation(4103, TANK, "Réservoir"),
    "insert into inst_forages (codeinstallation, profondeur, datearret) values (4101, 12.5, '2020-01-31 00:00:00'), (4102, 30, null)",
    "insert into inst_forages_aquiferes values (4101, 4100)", "insert into inst_forages_usages values (4101, 2), (4101, 1), (4102, 1)")

  /**
   * A JSON fragment without braces; callers wrap it in {}. 1580428800000 ms is 2020-01-31 00:00
   * UTC, the same instant as the datearret seeded for 4101.
   */
  private val data = """"id":4104,"depth":40.5,"fieldMode":2,"serviceDate":1580428800000,"aquifers":[{"idStation":4104,"aquiferCode":7}]"""

  @Test def allBoreholesWithAquiferAndUsages(): Unit = {
    boreholes()
    // getAllBoreholes returns every borehole in the database, so the id range keeps this test's
    // rows; tank 4103 is not expected.
    val all = call(ctl.getAllBoreholes, "{}").as[Seq[JsValue]].filter(b => (b \ "id").as[Int] > 4100 && (b \ "id").as[Int] < 4200)
    assertEquals(Seq(4101, 4102), all.map(b => (b \ "id").as[Int]))
    // 4102 has no aquifer link, so aquiferCode is absent and reads as None.
    assertEquals(Seq(Some(4100), None), all.map(b => (b \ "aquiferCode").asOpt[Int]))
    // Usages seeded as 2, 1 must come back ordered 1, 2.
    assertEquals(Json.arr(Json.obj("idStation" -> 4101, "usage" -> 1), Json.obj("idStation" -> 4101, "usage" -> 2)), (all.head \ "usages").get)
    assertEquals(Seq(12.5, 1580428800000L), Seq((all.head \ "depth").as[Double], (all.head \ "arrestDate").as[Long]))
  }

  @Test def readBorehole(): Unit = {
    boreholes()
    val js = call(ctl.getInstallationBorehole, """{"id":4101}""")
    assertEquals(Seq(JsNumber(4101), JsNumber(12.5)), Seq((js \ "id").get, (js \ "depth").get))
    assertEquals(Json.arr(Json.obj("idStation" -> 4101, "aquiferCode" -> 4100)), (js \ "aquifers").get)
    assertEquals(2, (js \ "usages").as[Seq[JsValue]].size)
    // 4103 is an installation without an inst_forages row, so the read answers 404.
    assertEquals(notFound, call(ctl.getInstallationBorehole, """{"id":4103}"""))
  }

  @Test def updateInsertsThenUpdates(): Unit = {
    reset(Seq(4104))
    // After reset there is no row, so this call inserts, yet the reply still reads update 1,
    // insert 0.
    assertEquals(updated, call(ctl.updateInstallationBorehole, s"""{"user":"typ_u","data":{$data}}"""))
    assertEquals(1, count("inst_forages", "codeinstallation = 4104 and profondeur = 40.5 and modegisement = 2"))
    assertEquals(1580428800000L, (call(ctl.getInstallationBorehole, """{"id":4104}""") \ "serviceDate").as[Long])
    // This body omits fieldMode and aquifers; the next check expects modegisement to become null.
    assertEquals(updated, call(ctl.updateInstallationBorehole, """{"user":"typ_u","data":{"id":4104,"depth":41}}"""))
    // New depth present once, old depth gone, and one row in total, so the second call did not
    // insert again.
    assertEquals(Seq(1, 0, 1), Seq("profondeur = 41 and modegisement is null", "profondeur = 40.5", "true")
      .map(w => count("inst_forages", s"codeinstallation = 4104 and $w")))
    // The aquifer link written by the first call survives the second call, which sent no aquifers.
    assertEquals(1, count("inst_forages_aquiferes", "codeinstallation = 4104 and codeaquifere = 7"))
  }

  @Test def updateLinks(): Unit = {
    boreholes()
    // %<d reuses the previous argument, so the same station id fills both places.
    val links = """{"user":"typ_u","links":{"idStation":%d,"usages":[{"idStation":%<d,"usage":5}]}}"""
    assertEquals(notFound, call(ctl.updateBoreholeLinks, links.format(4103)))
    assertEquals(updated, call(ctl.updateBoreholeLinks, links.format(4101)))
    // The three seeded usages of 4101 are replaced by the single usage 5, and its aquifer link is
    // left alone.
    assertEquals(Seq(1, 1), Seq("inst_forages_usages", "inst_forages_aquiferes").map(t => count(t, "codeinstallation = 4101")))
  }

  @Test def tableRightsFiltersAndPreview(): Unit = {
    boreholes()
    // typ_user may see 4101 and 4103, but 4103 is a tank, so only 4101 is expected for that user.
    users(4101, 4103)
    val ids = """"filterIds":[4101,4102,4103]"""
    val (n, lines) = table(ctl.boreholeTable, "boreholeTableInput", ids)
    // Count and lines both exclude the tank: (2, [4101, 4102]).
    assertEquals((2, Seq(4101, 4102)), (n, lines.map(_.head.as[Int])))
    // Columns 4, 9, 11 and 23 hold the town as "name [code]", the depth, the aquifer name and the
    // usages joined in order as "1,2".
    assertEquals(Seq(JsString("Typville [T4100]"), JsNumber(12.5), JsString("Aquifère typ"), JsString("1,2")), Seq(4, 9, 11, 23).map(lines.head(_)))
    assertEquals(Seq(4101), table(ctl.boreholeTable, "boreholeTableInput", ids, "typ_user")._2.map(_.head.as[Int]))
    assertEquals((0, Nil), table(ctl.boreholeTable, "boreholeTableInput", ids, "typ_none"))
    // The search "aquifere typ", lower case without the accent, still matches "Aquifère typ", and
    // only 4101 has usage 2.
    Seq(""""usage":2""", """"searchValue":"aquifere typ"""").foreach(f =>
      assertEquals(Seq(4101), table(ctl.boreholeTable, "boreholeTableInput", s"$ids,$f")._2.map(_.head.as[Int])))
    // previewSize trims the lines to 1 while the count stays 2.
    assertEquals((2, 1), table(ctl.boreholeTable, "boreholeTableInput", s"""$ids,"previewSize":1""") match { case (c, l) => (c, l.size) })
    // An input without a user or ids is refused with 400.
    assertEquals(Json.obj("error" -> 400), call(ctl.boreholeTable, """{"boreholeTableInput":{}}"""))
  }
}
