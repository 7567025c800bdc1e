/*
 * Tests the network controller on two networks. 4201 has an aep_reseaux row and two UDI links,
 * while 4202 has only its installation row. The tests cover the read, which answers 404 without a
 * network row, and an update that inserts or overwrites. They also cover the table view with user
 * rights, search and preview size.
 */
package types

import controllers.controller.InstallationNetworkController
import fr.aquasys.utils.InstallationTypeUtil.NETWORK
import helpers.TestApp
import helpers.TestApp.{call, count}
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.{JsNumber, JsString, Json}
import types.InstallationTypeFixtures._

class NetworkTest {
  private lazy val ctl = TestApp.get[InstallationNetworkController]

  /**
   * UDI links go in as UDI2 then UDI1, so the table check can see them sorted.
   */
  private def networks(): Unit = reset(Seq(4201, 4202), installation(4201, NETWORK, "Réseau A"), installation(4202, NETWORK, "Réseau B"),
    "insert into aep_reseaux values (4201, 1, 2, 0.3, 1200)", "insert into lien_reseaux_udi values (4201, 'UDI2'), (4201, 'UDI1')")

  @Test def readNetwork(): Unit = {
    networks()
    assertEquals(Json.obj("idStation" -> 4201, "matter" -> 1, "nature" -> 2, "section" -> 0.3, "length" -> 1200),
      call(ctl.getInstallationNetwork, """{"id":4201}"""))
    // 4202 is an installation with no aep_reseaux row, so the read gives 404.
    assertEquals(notFound, call(ctl.getInstallationNetwork, """{"id":4202}"""))
  }

  @Test def updateInsertsThenUpdates(): Unit = {
    networks()
    assertEquals(updated, call(ctl.updateInstallationNetwork, """{"user":"typ_u","data":{"idStation":4202,"length":15}}"""))
    // Only matter is sent for 4201; the next check expects longueur, 1200 before, to be null.
    assertEquals(updated, call(ctl.updateInstallationNetwork, """{"user":"typ_u","data":{"idStation":4201,"matter":4}}"""))
    assertEquals(Seq(1, 1), Seq("4202 and longueur = 15", "4201 and codematiere = 4 and longueur is null")
      .map(w => count("aep_reseaux", s"codeinstallation = $w")))
  }

  @Test def tableRightsFiltersAndPreview(): Unit = {
    networks()
    users(4202)
    val ids = """"filterIds":[4201,4202]"""
    val (n, lines) = table(ctl.networkTable, "networkTableInput", ids)
    assertEquals((2, Seq(4201, 4202)), (n, lines.map(_.head.as[Int])))
    // Columns 3, 6 and 7 hold the UDIs joined in order "UDI1,UDI2", the section and the length.
    assertEquals(Seq(JsString("UDI1,UDI2"), JsNumber(0.3), JsNumber(1200)), Seq(3, 6, 7).map(lines.head(_)))
    assertEquals(Seq(4202), table(ctl.networkTable, "networkTableInput", ids, "typ_user")._2.map(_.head.as[Int]))
    assertEquals((0, Nil), table(ctl.networkTable, "networkTableInput", ids, "typ_none"))
    // The lower case "udi2" matches UDI2, which only 4201 has.
    assertEquals(Seq(4201), table(ctl.networkTable, "networkTableInput", s"""$ids,"searchValue":"udi2"""")._2.map(_.head.as[Int]))
    assertEquals((2, 1), table(ctl.networkTable, "networkTableInput", s"""$ids,"previewSize":1""") match { case (c, l) => (c, l.size) })
    // An input holding only the user, without filterIds, gives 400.
    assertEquals(Json.obj("error" -> 400), call(ctl.networkTable, """{"networkTableInput":{"user":"typ_admin"}}"""))
  }
}
