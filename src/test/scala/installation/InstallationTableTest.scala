/*
 * Checks installationTable, the searchable and filterable table of installations, plus the offline
 * routes for descriptions and visits. Before each test there are three installations, 2002 has
 * status 2, the town 22005 is named Tabville, and 2001 has administrator 2801 with internal
 * reference REF1. Each assertion compares the rows or count returned for one user and filter.
 */
package installation

import helpers.TestApp.call
import installation.InstallationFixtures._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsValue}

class InstallationTableTest {
  @Before def fixtures(): Unit = {
    users()
    installations((2001, "TABINST2001", 3), (2002, "TABINST2002", 6), (2005, "TABINST2005", 6))
    parameter("contributorTypeAdministrator", "1")
    sql("update aep_installations set statut = 2 where codeinstallation = 2002",
      "delete from communes where codecommune = '22005'", "insert into communes values ('22005', 'Tabville')",
      "delete from intervenants where codeintervenant = 2801", "insert into intervenants values (2801, 'Admin 2801')",
      "insert into lien_installations_intervenants (codeinstallation, codeintervenant, datedebut, typeintervenant, referenceinterne) values (2001, 2801, '2020-01-01', 1, 'REF1')")
  }

  /** The caller's own user gives the rights, not the body's inst_admin. */
  private def table(user: String, input: String): JsValue =
    // The search tabinst20 matches all three fixture codes. input is spliced in after searchValue,
    // so it must be empty or start with a comma.
    call(ctl.installationTable, s"""{"module":"INSTALLATION","installationTableInput":{"user":"inst_admin","searchValue":"tabinst20"$input}}""", user)

  /**
   * Each data row is an array whose first cell is the installation id.
   */
  private def lineIds(json: JsValue): Seq[Long] = (json \ "data").as[Seq[JsArray]].map(_.value.head.as[Long])

  @Test def tableFollowsRightsSearchAndFilters(): Unit = {
    val all = table("inst_admin", "")
    assertEquals(3, (all \ "count").as[Int])
    assertEquals(Seq(2001L, 2002L, 2005L), lineIds(all))
    // Cells 1, 13 and 17 of a row hold the code, the internal reference and the administrator
    // name.
    assertEquals(Seq("TABINST2001", "REF1", "Admin 2801"), Seq(1, 13, 17).map(i => (all \ "data" \ 0 \ i).as[String]))
    val cut = table("inst_admin", ""","previewSize":1""")
    // previewSize trims the rows to one, while count still reports all three matches; forceLoad
    // brings back every row despite previewSize.
    assertEquals((3, Seq(2001L)), ((cut \ "count").as[Int], lineIds(cut)))
    assertEquals(3, lineIds(table("inst_admin", ""","previewSize":1,"forceLoad":true""")).size)
    assertEquals(Seq(2002L, 2005L), lineIds(table("inst_admin", ""","installationType":6""")))
    // Only 2005 is in town 22005, which the next search on the town name tabville confirms.
    assertEquals(Seq(2005L), lineIds(table("inst_admin", ""","city":"22005"""")))
    assertEquals(Seq(2002L), lineIds(table("inst_admin", ""","status":2""")))
    assertEquals(Seq(2005L), lineIds(table("inst_admin", ""","filterIds":[2005]""")))
    // A search matches town names as well as codes: tabville finds 2005 through its town.
    assertEquals(Seq(2005L), lineIds(call(ctl.installationTable, """{"module":"INSTALLATION","installationTableInput":{"user":"inst_admin","searchValue":"tabville"}}""", "inst_admin")))
    // A search is spliced into the statement: braces in it are no placeholder
    assertEquals(0, (call(ctl.installationTable, """{"module":"INSTALLATION","installationTableInput":{"user":"inst_admin","searchValue":"{tabville}"}}""", "inst_admin") \ "count").as[Int])
    assertEquals(Seq(2001L), lineIds(table("inst_some", "")))
    // inst_none gets a reply with a count of 0, not an error.
    assertEquals(0, (table("inst_none", "") \ "count").as[Int])
    assertEquals(400, (call(ctl.installationTable, """{"module":"INSTALLATION"}""") \ "error").as[Int])
  }

  @Test def offlineDescriptions(): Unit = {
    // Descriptions come back under the installations key and follow the caller's rights, like the
    // table.
    val some = call(ctl.getOfflineInstallationDescriptions, """{"user":"inst_some"}""", "inst_some")
    assertEquals(Seq(2001L), (some \ "installations").as[Seq[JsValue]].map(l => (l \ "id").as[Long]))
    assertEquals("Admin 2801", (some \ "installations" \ 0 \ "administratorName").as[String])
    assertEquals(0, (call(ctl.getOfflineInstallationDescriptions, """{"user":"inst_admin"}""", "inst_none") \ "installations").as[JsArray].value.size)
  }

  @Test def offlineVisits(): Unit = {
    // Campaign 2040 belongs to inst_some, and its visit 2040 targets 2001, so only inst_some's
    // offline visits include it.
    sql("delete from campagnes where codecampagne = 2040", "delete from campagnes_visites where idvisite = 2040",
      "insert into campagnes values (2040, 'inst_some', null)", "insert into campagnes_visites (idvisite, codecampagne, codesite) values (2040, 2040, 2001)")
    assertTrue(call(ctl.getOfflineVisits, """{"user":"inst_some"}""").as[Seq[JsValue]].exists(v => (v \ "idVisit").as[Long] == 2040))
    assertFalse(call(ctl.getOfflineVisits, """{"user":"inst_none"}""").as[Seq[JsValue]].exists(v => (v \ "idVisit").as[Long] == 2040))
    assertEquals(400, (call(ctl.getOfflineVisits, "{}") \ "error").as[Int])
  }
}
