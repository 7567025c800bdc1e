/*
 * Tests the industrial-site controller on installations 5011 to 5014. 5011 and 5012 have site
 * rows, 5013 is an industrial-site installation without one, and 5014 is a STEP installation with
 * one. sites rebuilds these rows, one town label and two activities before each test. The tests
 * cover the table route with rights and filters, reading one or all sites, the dashboard list,
 * update and creation.
 */
package step

import dao.installationTypes.industrialSite.controllers.IndustrialSiteController
import fr.aquasys.utils.InstallationTypeUtil.{INDUSTRIAL_SITE, STEP}
import helpers.TestApp
import helpers.TestApp.{call, count}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsArray, Json}
import step.StepFixtures._

class IndustrialSiteControllerTest {
  lazy val ctl = TestApp.get[IndustrialSiteController]

  def sites(): Unit = {
    installations((5011, INDUSTRIAL_SITE, "S5011", 1), (5012, INDUSTRIAL_SITE, "S5012", 2), (5013, INDUSTRIAL_SITE, "S5012", 1), (5014, STEP, "S5012", 1))
    // Going by the reads below, the columns after siret are two numbers, the ICPE flag, the
    // discharge agreement (conventionrejet), then the first and second activity codes.
    TestApp.sql("delete from inst_sites_indus where codeinstallation between 5000 and 5999",
      "delete from activites where code like 'A50%'",
      "delete from communes where codecommune = 'S5011'", "insert into communes values ('S5011', 'stp ville')", "insert into activites values ('A5001', 'stp chimie'), ('A5002', 'stp textile')",
      """insert into inst_sites_indus values (5011, 'SIR5011', 10, 2, true, false, 'A5001', 'A5002', null, null),
        (5012, 'SIR5012', null, null, false, true, 'A5002', null, null, null), (5014, 'SIR5014', null, null, null, null, null, null, null, null)""")
  }

  @Test def tableFollowsRightsAndFilters(): Unit = {
    sites()
    def table(input: String, user: String = "stp_admin") = call(ctl.industrialSitesTable,
      s"""{"industrialSiteTableInput":{"user":"x","filterIds":[5011,5012,5013],"forceLoad":true$input},"module":"INSTALLATION"}""", user)
    val all = table("")
    // 5013 is in filterIds but has no inst_sites_indus row, so the count is 2.
    assertEquals(2, (all \ "count").as[Int])
    // The first row, 5011, holds id, code, siret, name, town code, town label with the code in
    // brackets, the two numeric columns, then the ICPE and discharge flags.
    assertEquals(Json.parse("""[5011,"STP5011","SIR5011","stp inst 5011","S5011","stp ville [S5011]",10,2,true,false]"""),
      JsArray((all \ "data" \ 0).as[JsArray].value.take(10)))
    // Columns 18 to 21 hold each activity code followed by its label.
    assertEquals(Json.parse("""["A5001","stp chimie","A5002","stp textile"]"""), JsArray((all \ "data" \ 0).as[JsArray].value.slice(18, 22)))
    // An id of -1 marks a filter where only the count is checked: A5002 is 5011's second activity
    // and 5012's first, so both match; the other filters must leave exactly the given site first.
    for ((filter, id) <- Seq(""","activity":"A5002"""" -> -1, ""","activity":"A5001"""" -> 5011, ""","ICPE":false""" -> 5012,
      ""","dischargeAgreement":false""" -> 5011,
      ""","searchValue":"TEXTILE"""" -> 5012, ""","searchValue":"sir5011"""" -> 5011)) {
      // Passing filter as the assertion message names the failing filter, and the count and the
      // first id are compared together in one object.
      val result = table(filter)
      if (id == -1) assertEquals(2, (result \ "count").as[Int])
      else assertEquals(filter, Json.obj("count" -> 1, "id" -> id), Json.obj("count" -> (result \ "count").get, "id" -> (result \ "data" \ 0 \ 0).get))
    }
    // stp_user has rights on 5011 only; stp_none gets an empty table.
    assertEquals(1, (table("", "stp_user") \ "count").as[Int])
    assertEquals(Json.parse("""{"count":0,"data":[]}"""), table("", "stp_none"))
    assertEquals(Json.obj("error" -> 400), call(ctl.industrialSitesTable, """{"industrialSiteTableInput":{"user":"x"}}"""))
  }

  @Test def readsOneSiteOr404(): Unit = {
    sites()
    // Only non-null columns appear, so 5012's reply leaves out the two numeric columns and the
    // second activity.
    assertEquals(Json.parse("""{"id":5012,"siret":"SIR5012","icpe":false,"dischargeAgreement":true,"activityCode":"A5002"}"""),
      call(ctl.getIndustrialSite, """{"id":5012}"""))
    assertEquals(Json.obj("error" -> 404), call(ctl.getIndustrialSite, """{"id":5999}"""))
    assertEquals(Json.obj("error" -> 400), call(ctl.getIndustrialSite, """{"id":"x"}"""))
  }

  @Test def readsAllSitesAndTheDashboardOnes(): Unit = {
    sites()
    val all = call(ctl.getIndustrialSites, "{}").as[JsArray].value.map(s => (s \ "id").as[Int])
    // getIndustrialSites includes 5014 although its installation is of type STEP, while the
    // dashboard below leaves it out.
    assertTrue(Seq(5011, 5012, 5014).forall(all.contains))
    val dashboard = call(ctl.getIndustrialSitesDashboard, "{}").as[JsArray].value.map(s => (s \ "id").as[Int])
    assertTrue(dashboard.contains(5011) && !dashboard.contains(5014))
  }

  @Test def updatesASite(): Unit = {
    sites()
    // The update replaces the whole row: conventionrejet, true before, becomes null because the
    // body leaves dischargeAgreement out.
    assertEquals(Json.obj("update" -> 1), call(ctl.updateIndustrialSite, """{"industrialSite":{"id":5012,"siret":"NEW5012","icpe":true}}"""))
    assertEquals(1, count("inst_sites_indus", "codeinstallation = 5012 and siret = 'NEW5012' and icpe and conventionrejet is null"))
    assertEquals(Json.obj("error" -> 400), call(ctl.updateIndustrialSite, """{"industrialSite":{"id":"x"}}"""))
  }

  @Test def createsASite(): Unit = {
    sites()
    // The installation id sits outside the industrialSite object; 5013 is used because it has no
    // site row yet, and an empty object gives 400.
    assertEquals(Json.obj("insert" -> 1), call(ctl.createIndustrialSite, """{"industrialSite":{"siret":"C5013","activityCode":"A5001"},"id":5013}"""))
    assertEquals(1, count("inst_sites_indus", "codeinstallation = 5013 and siret = 'C5013' and codeactivite = 'A5001'"))
    assertEquals(Json.obj("error" -> 400), call(ctl.createIndustrialSite, """{"industrialSite":{}}"""))
  }
}
