/*
 * Checks the installation read routes of ctl against rows rebuilt before each test: two
 * installations, a contributor 2801 linked to 2001, the contributor-type parameters and an
 * exploitation 2901 tied to 2001. Each test sends a JSON body through TestApp.call, often with the
 * user the call runs as, and compares ids, fields or error codes in the reply. Across the tests,
 * inst_admin sees both installations, inst_some sees only 2001 and inst_none sees none.
 */
package installation

import helpers.TestApp.call
import installation.InstallationFixtures._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, Json}

class InstallationReadTest {
  /**
   * Each insert follows a delete of the same key, so the fixture can run before every test without
   * key clashes. The link to 2801 has contributor type 1, the value given to
   * contributorTypeAdministrator, so 2801 comes back as the administrator of 2001. Giving 2002
   * exploitation 1 while removing every link row of exploitation 1 lets geoReads check that this
   * column alone does not tie 2002 to exploitation 1.
   */
  @Before def fixtures(): Unit = {
    users()
    installations((2001, "INST2001", 3), (2002, "INST2002", 6))
    parameter("contributorTypeAdministrator", "1")
    parameter("contributorTypeOperator", "2")
    sql("delete from intervenants where codeintervenant = 2801", "insert into intervenants values (2801, 'Admin 2801')",
      "insert into lien_installations_intervenants (codeinstallation, codeintervenant, datedebut, typeintervenant) values (2001, 2801, '2020-01-01', 1)",
      "delete from exploitations_points_prelevement where idexploitation in (1, 2901)",
      "insert into exploitations_points_prelevement values (2901, 2001)", "update aep_installations set codeexploitation = 1 where codeinstallation = 2002")
  }

  @Test def allReadFollowsStationRights(): Unit = {
    // The second %s takes an optional extra member: empty for the plain read and a queryParams
    // object for the light read.
    val body = """{"user":"%s","module":"INSTALLATION"%s}"""
    val all = call(ctl.getInstallation, body.format("inst_admin", ""), "inst_admin")
    // containsSlice is used because other installations in the base may also be returned; 2001 and
    // 2002 must still come back next to each other, in that order.
    assertTrue(ids(all).containsSlice(Seq(2001, 2002)))
    assertEquals("Admin 2801", (all.as[JsArray].value.find(j => (j \ "id").as[Long] == 2001).get \ "administratorName").as[String])
    assertEquals(Seq(2001L), ids(call(ctl.getInstallation, body.format("inst_some", ""), "inst_some")))
    // the caller's own user gives the rights, whatever user the body names
    assertEquals(Json.arr(), call(ctl.getInstallation, body.format("inst_admin", ""), "inst_none"))
    val light = call(ctl.getInstallation, body.format("inst_some", ""","queryParams":{"lightMode":true}"""), "inst_some")
    // The exact object comparison fails if light mode returns any field beyond id, code, name,
    // type, town and coordinates.
    assertEquals(Json.arr(Json.obj("id" -> 2001, "code" -> "INST2001", "name" -> "Name 2001", "installationType" -> 3, "townCode" -> "22001", "x" -> 1.5, "y" -> 2.5)), light)
    // A body with neither user nor module gets error 400 instead of a list.
    assertEquals(Json.obj("error" -> 400), call(ctl.getInstallation, "{}"))
  }

  @Test def listSpecificGivesAdministrators(): Unit = {
    // getListSpecific needs no user; its administratorId comes from the same type-1 link as
    // administratorName above.
    val line = call(ctl.getListSpecific, "{}").as[JsArray].value.find(j => (j \ "id").as[Long] == 2001).get
    assertEquals(2801, (line \ "administratorId").as[Int])
  }

  @Test def readOneFollowsRights(): Unit = {
    val read = call(ctl.getInstallationWithId, """{"id":2001,"user":"inst_some","module":"INSTALLATION"}""", "inst_some")
    assertEquals("INST2001", (read \ "code").as[String])
    assertEquals(2801, (read \ "link_contributors" \ 0 \ "contributorCode").as[Int])
    // An installation outside inst_some's rights gets the same 404 as the unknown id 2999.
    assertEquals(Json.obj("error" -> 404), call(ctl.getInstallationWithId, """{"id":2002,"user":"inst_some","module":"INSTALLATION"}""", "inst_some"))
    assertEquals(Json.obj("error" -> 404), call(ctl.getInstallationWithId, """{"id":2001,"user":"inst_admin","module":"INSTALLATION"}""", "inst_none"))
    assertEquals(Json.obj("error" -> 404), call(ctl.getInstallationWithId, """{"id":2999,"user":"inst_admin","module":"INSTALLATION"}""", "inst_admin"))
  }

  @Test def byIdsKeepsAllowedOnes(): Unit = {
    val body = """{"user":"%s","installationIds":[2001,2002],"withLinks":%s,"module":"INSTALLATION"}"""
    // With withLinks false only the ids are checked; with true each installation carries its
    // contributor links, here the single link to 2801.
    assertEquals(Seq(2001L, 2002L), ids(call(ctl.getInstallationByIds, body.format("inst_admin", "false"), "inst_admin")))
    val some = call(ctl.getInstallationByIds, body.format("inst_some", "true"), "inst_some")
    assertEquals(Seq(2001L), ids(some))
    assertEquals(1, (some \ 0 \ "link_contributors").as[JsArray].value.size)
    assertEquals(Json.arr(), call(ctl.getInstallationByIds, body.format("inst_admin", "false"), "inst_none"))
  }

  @Test def geoReads(): Unit = {
    assertTrue(ids(call(ctl.getAllInstallationWithGeoData, "{}")).containsSlice(Seq(2001, 2002)))
    // The geo output follows the calling user's rights, so inst_some gets only 2001 although the
    // body names inst_admin; getAllInstallationWithGeoData above takes no user.
    assertEquals(Seq(2001L), ids(call(ctl.getAllInstallationWithGeoOutput, """{"user":"inst_admin","module":"INSTALLATION"}""", "inst_some")))
    assertTrue(ids(call(ctl.getAllInstallationWithGeoOutput, """{"user":"inst_admin","module":"INSTALLATION"}""", "inst_admin")).contains(2002))
    // 2901 reaches 2001 through exploitations_points_prelevement; exploitation 1 has no such row,
    // so it gets an empty list although 2002 carries codeexploitation 1.
    assertEquals(Seq(2001L), ids(call(ctl.getAllInstallationWithGeoFromIdExploitation, """{"id":2901}""")))
    assertEquals(Seq(), ids(call(ctl.getAllInstallationWithGeoFromIdExploitation, """{"id":1}""")))
    assertTrue(call(ctl.getAllInstallationBssCode, "{}").as[Seq[String]].containsSlice(Seq("INST2001", "INST2002")))
  }

  @Test def referenceReads(): Unit = {
    sql("delete from aep_installations_types where typeinstallation = 2050", "insert into aep_installations_types values (2050, 'Type 2050')",
      "delete from aac where code = 'AAC2001'", "insert into aac values ('AAC2001', 'Aac')")
    assertTrue(call(ctl.getInstallationTypes, "{}").as[JsArray].value.contains(Json.obj("code" -> 2050, "label" -> "Type 2050")))
    assertTrue(call(ctl.getAllAAC, "{}").as[JsArray].value.contains(Json.obj("code" -> "AAC2001", "name" -> "Aac")))
    val link = call(ctl.getAllContributorLink, "{}").as[JsArray].value.find(j => (j \ "idStation").as[Long] == 2001).get
    assertEquals(2801, (link \ "contributorCode").as[Int])
  }

  @Test def associatedSites(): Unit = {
    // The lien_stations row ties the code INST2001 to the station code H2101 with type 4. The
    // reply names that type hydrometry and finds the station id 2101 from its code.
    sql("delete from lien_stations where idstation = 'INST2001'", "delete from stations_hydrometrie where id = 2101",
      "insert into stations_hydrometrie values (2101, 'H2101')", "insert into lien_stations values (7, 'INST2001', 4, 'H2101')")
    assertEquals(Json.arr(Json.obj("stationType" -> 4, "typeName" -> "hydrometry", "code" -> "H2101", "id" -> 2101)),
      call(ctl.getInstallationAssociatedSite, """{"id":2001}"""))
    // An unknown installation gives 404 rather than an empty list.
    assertEquals(Json.obj("error" -> 404), call(ctl.getInstallationAssociatedSite, """{"id":2999}"""))
  }
}
