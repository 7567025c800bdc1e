/*
 * Tests the installation analysis routes against four results of two installations of type 2098.
 * It covers reading within dates or in light mode, criteria with MAX grouping, reading by type and
 * by ids, creation, parameter lists, statistics, and conventions linking an industrial site to a
 * STEP installation.
 */
package installation

import fr.aquasys.utils.InstallationTypeUtil.STEP
import helpers.TestApp.call
import installation.InstallationFixtures._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsNull, JsValue, Json}

class InstallationAnalysisTest {
  private val day = 1577836800000L // 2020-01-01 00:00 UTC

  @Before def fixtures(): Unit = {
    installations((2001, "ANA2001", 2098), (2002, "ANA2002", 2098))
    // Installation 2001 has P2001 at 08:00 (1.0) and 17:00 (3.0) on the first day and P2002 at
    // 09:00 (2.0) on the second; 2002 has P2001 (5.0) on the third. installations() first deletes
    // inst_analyses for these ids, so the inserts do not pile up.
    sql("delete from analyses_parametres where code in ('P2001', 'P2002')",
      "insert into analyses_parametres values ('P2001', 'Param 2001', 'Parameter 2001'), ('P2002', 'Param 2002', 'Parameter 2002')",
      """insert into inst_analyses (codeinstallation, dateanalyse, resultat, codeparametre) values (2001, '2020-01-01 08:00', 1.0, 'P2001'),
        (2001, '2020-01-01 17:00', 3.0, 'P2001'), (2001, '2020-01-02 09:00', 2.0, 'P2002'), (2002, '2020-01-03 10:00', 5.0, 'P2001')""")
  }

  /**
   * Takes the "result" of each object of a JSON array, in order.
   */
  private def results(json: JsValue): Seq[Double] = json.as[Seq[JsValue]].map(a => (a \ "result").as[Double])

  @Test def analysisOfAnInstallationWithinDates(): Unit = {
    // The window from day to day plus 86400000 ends at midnight of the second day, so it keeps the
    // two first-day results and drops 09:00 of the second day.
    val read = call(ctl.getInstallationAnalysis, s"""{"id":2001,"startDate":$day,"endDate":${day + 86400000L}}""")
    assertEquals(2, (read \ "count").as[Int])
    // A full row is an array: installation id, date (day + 8 h = 08:00), a null column, result,
    // then parameter code.
    assertEquals(Json.arr(2001, day + 8 * 3600000L, JsNull, 1.0, "P2001"), (read \ "data" \ 0).get)
    val light = call(ctl.getInstallationAnalysis, """{"id":2001,"lightMode":true}""")
    // A light row drops that null column. The last one is the second day at 09:00, which is day +
    // 33 h.
    assertEquals(Json.arr(2001, day + 33 * 3600000L, "P2002", 2.0), light.as[JsArray].value.last)
    // Without an id the route answers 400.
    assertEquals(400, (call(ctl.getInstallationAnalysis, "{}") \ "error").as[Int])
  }

  @Test def analysisCriterias(): Unit = {
    assertEquals(Seq(1.0, 3.0, 2.0), results(call(ctl.getInstallationAnalysisCriterias, """{"id":2001}""")))
    // MAX over P2001 keeps 3.0. Its date is day + 12 h, noon of that day, rather than either
    // measurement time.
    val max = call(ctl.getInstallationAnalysisCriterias, """{"id":2001,"group":"MAX","parameterCode":"P2001"}""")
    assertEquals(Seq(3.0), results(max))
    assertEquals(day + 12 * 3600000L, (max \ 0 \ "analysisDate").as[Long])
    // A startDate of the second day keeps only its 09:00 P2002 result, in light form.
    assertEquals(Json.arr(Json.arr(2001, day + 33 * 3600000L, "P2002", 2.0)),
      call(ctl.getInstallationAnalysisCriterias, s"""{"id":2001,"lightMode":true,"startDate":${day + 86400000L}}"""))
  }

  @Test def analysisByTypeAndByIds(): Unit = {
    val byType = call(ctl.getInstallationAnalysisByType, """{"installationType":2098,"parameters":["P2001"]}""")
    // Type 2098 with P2001 gives three rows: two of 2001 and one of 2002.
    assertEquals(3, (byType \ "count").as[Int])
    assertEquals(Seq(2001L, 2001L, 2002L), (byType \ "data").as[Seq[JsArray]].map(_.value.head.as[Long]).sorted)
    assertEquals(Seq(5.0), results(call(ctl.getInstallationAnalysisByIds, """{"user":"u","installationIds":[2002],"module":"m"}""")))
    // An empty list of ids answers an empty array.
    assertEquals(Json.arr(), call(ctl.getInstallationAnalysisByIds, """{"user":"u","installationIds":[],"module":"m"}"""))
  }

  @Test def createStatsAndParameters(): Unit = {
    val created = call(ctl.createInstallationAnalysis, s"""{"user":"u","analysis":[{"code":2002,"analysisDate":$day,"result":7.5,"parameterCode":"P2002"}]}""")
    assertEquals(Json.obj("insert" -> 1), created)
    // After the creation, installation 2002 has P2001 from the fixtures and P2002 from the new
    // result.
    assertEquals(Seq("P2001", "P2002"), call(ctl.getInstallationAnalysisParameters, """{"ids":[2002]}""").as[Seq[String]])
    val stats = call(ctl.getInstallationAnalysisStats, """{"id":2001}""")
    // The statistics of 2001 for P2001 use the parameter's second column as its name and run from
    // 08:00 to 17:00 over 2 analyses.
    assertEquals(Json.obj("parameterName" -> "Param 2001", "startDate" -> (day + 8 * 3600000L), "endDate" -> (day + 17 * 3600000L), "nbAnalyses" -> 2),
      stats.as[JsArray].value.head)
  }

  @Test def conventionsAnalysis(): Unit = {
    installations((2006, "STEP2006", STEP))
    // Installation 2002 gets a SIRET, and lien_stations links STEP2006 to ANA2002.
    sql("delete from inst_sites_indus where codeinstallation = 2002", "insert into inst_sites_indus (codeinstallation, siret) values (2002, 'SIRET2002')",
      "delete from lien_stations where idstationliee = 'ANA2002'", "insert into lien_stations values (7, 'STEP2006', 7, 'ANA2002')")
    // The route answers every installation, so the line of 2002 is found by its SIRET.
    val line = call(ctl.getAllInstallationConventionsAnalysis, "{}").as[Seq[JsValue]].find(j => (j \ "siret").asOpt[String].contains("SIRET2002")).get
    // parameterLabel is the parameter's third column, from 2002's P2001 result; stepCode and
    // stepName come from the linked STEP2006.
    assertEquals(("Name 2002", "Parameter 2001", "STEP2006", "Name 2006"),
      ((line \ "name").as[String], (line \ "parameterLabel").as[String], (line \ "stepCode").as[String], (line \ "stepName").as[String]))
  }
}
