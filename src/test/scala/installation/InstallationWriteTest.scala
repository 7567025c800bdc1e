/*
 * Checks the installation write routes: create, update, contributor links, contact, location, code
 * change, merge, delete and the type list. Each test reads the counter or error in the JSON reply,
 * then reads the stored row back with value.
 */
package installation

import installation.InstallationFixtures._
import helpers.TestApp
import helpers.TestApp.call
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.db.Database
import anorm._

class InstallationWriteTest {
  @Before def fixtures(): Unit = {
    users()
    installations((2001, "INST2001", 3), (2003, "INST2003", 3), (2004, "INST2004", 3))
  }

  /**
   * Runs the query on the application database and returns its single string column. singleOpt
   * gives None when no row matches and fails when several do, so every query here must match at
   * most one row.
   */
  private def value(query: String): Option[String] = TestApp.get[Database].withConnection { implicit c =>
    SQL(query).as(SqlParser.scalar[String].singleOpt)
  }

  @Test def createGivesRightsAndRefusesAKnownCode(): Unit = {
    // Frees the code INST2010 from an earlier run.
    sql("delete from aep_installations where identifiant = 'INST2010'")
    val body = """{"code":"INST2010","name":"Created","installationType":3,"link_contributors":[{"idStation":0,"contributorCode":2801,"contributorType":2}]}"""
    val created = call(ctl.createInstallation, body, "inst_some")
    val id = (created \ "id").as[Long]
    assertEquals(1, (created \ "insert").as[Int])
    assertEquals(Some("Created"), value(s"select nom from aep_installations where codeinstallation = $id"))
    // The link is stored under the new installation's id, although the body gives idStation 0.
    assertEquals(Some("2801"), value(s"select codeintervenant::varchar from lien_installations_intervenants where codeinstallation = $id"))
    // Creation also grants the calling user inst_some rights on the new row.
    assertEquals(Some("inst_some"), value(s"select login from utilisateurs_stations where idstation = $id"))
    // Sending the same body again gets 409 because INST2010 now exists.
    assertEquals(409, (call(ctl.createInstallation, body) \ "error").as[Int])
    // Cleanup is done by id because the created id changes from run to run.
    sql(s"delete from aep_installations where codeinstallation = $id", s"delete from lien_installations_intervenants where codeinstallation = $id")
  }

  @Test def updateAndLinks(): Unit = {
    assertEquals(1, (call(ctl.updateInstallation, """{"id":2001,"code":"INST2001","name":"Renamed","installationType":3,"creationDate":1420070400000}""") \ "update").as[Int])
    // creationDate is sent as epoch milliseconds, and 1420070400000 is stored as the midnight
    // timestamp read back here.
    assertEquals(Some("Renamed|2015-01-01 00:00:00"), value("select nom || '|' || datecreation from aep_installations where codeinstallation = 2001"))
    assertEquals(404, (call(ctl.updateInstallation, """{"id":2999,"name":"x"}""") \ "error").as[Int])
    // Installation 2003 is set to type 0 with a row in inst_forages, and updating it to type 3
    // must drop that row.
    sql("update aep_installations set typeinstallation = 0 where codeinstallation = 2003", "delete from inst_forages where codeinstallation = 2003",
      "insert into inst_forages (codeinstallation) values (2003)")
    call(ctl.updateInstallation, """{"id":2003,"code":"INST2003","installationType":3}""")
    assertEquals(None, value("select codeinstallation::varchar from inst_forages where codeinstallation = 2003"))
    // Both %d take the installation id: once for the links' owner and once inside the contributor
    // link.
    val links = """{"user":"inst_admin","links":{"idStation":%d,"link_contributors":[{"idStation":%d,"contributorCode":2802,"contributorType":1,"internalReference":"R1"}]}}"""
    assertEquals(1, (call(ctl.updateInstallationLinks, links.format(2001, 2001)) \ "update").as[Int])
    // Because value uses singleOpt, this also proves 2001 has exactly one contributor link after
    // the update.
    assertEquals(Some("R1"), value("select referenceinterne from lien_installations_intervenants where codeinstallation = 2001"))
    assertEquals(404, (call(ctl.updateInstallationLinks, links.format(2999, 2999)) \ "error").as[Int])
  }

  @Test def smallUpdates(): Unit = {
    assertEquals(1, (call(ctl.updateContact, """{"user":"inst_admin","id":2001,"contactCode":7}""") \ "update").as[Int])
    assertEquals(1, (call(ctl.updateLocalisation, """{"user":"inst_admin","id":2001,"x":4.5,"y":5.5,"projection":26}""") \ "update").as[Int])
    assertEquals(Some("7|4.5|5.5|26"), value("select concat_ws('|', codecontact, x, y, typeprojection) from aep_installations where codeinstallation = 2001"))
    assertEquals(1, (call(ctl.changeBssCode, """{"id":2001,"newCode":"INST2001B","previousCode":"INST2001","user":"inst_admin"}""") \ "update").as[Int])
    assertEquals(Some("INST2001B"), value("select identifiant from aep_installations where codeinstallation = 2001"))
    // A body carrying only an id is refused with 400.
    assertEquals(400, (call(ctl.updateContact, """{"id":2001}""") \ "error").as[Int])
  }

  @Test def deleteAndMerge(): Unit = {
    // The added analysis gives the merge a row to move from 2004 to 2001; after the merge, 2004
    // itself is gone.
    sql("insert into inst_analyses (codeinstallation, codeparametre) values (2004, 'P2004')")
    assertEquals(2, (call(ctl.mergeInstallation, """{"fromId":2004,"toId":2001,"user":"inst_admin"}""") \ "update").as[Int])
    assertEquals(Some("2001"), value("select codeinstallation::varchar from inst_analyses where codeparametre = 'P2004'"))
    assertEquals(None, value("select nom from aep_installations where codeinstallation = 2004"))
    assertEquals(1, (call(ctl.deleteInstallation, """{"id":2003}""") \ "delete").as[Int])
    assertEquals(None, value("select nom from aep_installations where codeinstallation = 2003"))
  }

  @Test def installationTypes(): Unit = {
    // Only 2050 exists beforehand, so the update relabels it and creates 2051; the reply counts
    // both.
    sql("delete from aep_installations_types where typeinstallation in (2050, 2051)", "insert into aep_installations_types values (2050, 'Old')")
    assertEquals(2, (call(ctl.updateInstallationTypes, """[{"code":2050,"label":"A"},{"code":2051,"label":"B"}]""") \ "update").as[Int])
    assertEquals(Some("A,B"), value("select string_agg(libelle, ',' order by typeinstallation) from aep_installations_types where typeinstallation in (2050, 2051)"))
  }
}
