/*
 * Checks how getInstallationSituation picks a threshold level for each installation from the
 * latest hydrometry measure of its linked station, compared with that station's setpoint. The
 * fixture links 2020 to 2024 to their own stations and leaves 2025 with none. The tests read the
 * levels back with and without the ADMIN_ALERT_FILTERS parameter.
 */
package installation

import helpers.TestApp.call
import installation.InstallationFixtures._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

class InstallationSituationTest {
  /** Installation 20xx linked to hydrometry station H21xx_AM with a last measure hours ago and a setpoint (none if null). */
  private def situation(id: Int, measure: Double, setpoint: String, hoursAgo: Int): Unit = {
    // The station id is the installation id plus 100, so 2020 gets station 2120, coded H2120_AM.
    // The older type-4 measure is 9.0, so only the newest measure gives the expected level.
    // Passing the string null makes the where clause false, so no type-9 setpoint row is inserted.
    val station = id + 100
    sql(s"delete from lien_stations where idstation = 'SIT$id'", s"delete from stations_hydrometrie where id = $station",
      s"delete from hydrometrie_mesures where codestation = $station",
      s"insert into stations_hydrometrie values ($station, 'H${station}_AM')", s"insert into lien_stations values (7, 'SIT$id', 4, 'H${station}_AM')",
      s"insert into hydrometrie_mesures values ($station, now() - interval '${hoursAgo + 5} hours', 9.0, 4), ($station, now() - interval '$hoursAgo hours', $measure, 4)",
      s"insert into hydrometrie_mesures select $station, now() - interval '1 day', $setpoint, 9 where $setpoint is not null")
  }

  private def levels(): Seq[(Int, Int)] = call(ctl.getInstallationSituation, """{"ids":[2020,2021,2022,2023,2024,2025]}""")
    .as[Seq[JsValue]].map(s => ((s \ "id").as[Int], (s \ "threshold" \ "id").as[Int]))

  @Before def fixtures(): Unit = {
    installations((2020, "SIT2020", 3), (2021, "SIT2021", 3), (2022, "SIT2022", 3), (2023, "SIT2023", 3), (2024, "SIT2024", 3), (2025, "SIT2025", 3))
    situation(2020, 1.2, "1.0", 1)
    situation(2021, 1.07, "1.0", 1)
    situation(2022, 1.01, "1.0", 1)
    situation(2023, 1.5, "1.0", 100)
    situation(2024, 1.5, "null", 1)
    // Installation 2024 still gets a type-9 row, but its value is null.
    sql("insert into hydrometrie_mesures values (2124, now() - interval '1 day', null, 9)")
    sql("delete from parametres where parametre = 'ADMIN_ALERT_FILTERS'")
  }

  @Test def thresholdsFromTheLastMeasures(): Unit = {
    // Against setpoint 1.0, 1.2 gives 3, 1.07 gives 2 and 1.01 gives 1. The 2023 measure is 100
    // hours old, beyond the alert limit of 72, so 2023 gets -1, the same as 2025, which has no
    // station.
    assertEquals(Seq(2020 -> 3, 2021 -> 2, 2022 -> 1, 2023 -> -1, 2024 -> 1, 2025 -> -1), levels())
    val crisis = call(ctl.getInstallationSituation, """{"ids":[2020]}""") \ 0
    assertEquals(Json.obj("id" -> 3, "name" -> "Crise", "dataType" -> 9, "value" -> 1.0, "isActive" -> "1", "color" -> "#FF0000", "alertLimit" -> 72, "unit" -> "m"),
      (crisis \ "threshold").get)
    assertEquals(1.2, (crisis \ "lastMeasure" \ "value").as[Double], 0.001)
    assertEquals(Json.arr(), call(ctl.getInstallationSituation, """{"ids":[]}"""))
    assertEquals(400, (call(ctl.getInstallationSituation, "{}") \ "error").as[Int])
  }

  @Test def alertLimitFromTheParameter(): Unit = {
    parameter("ADMIN_ALERT_FILTERS", """{"installation":{"alertLimit":200}}""")
    // With the limit raised to 200, the 100-hour-old measure of 1.5 counts again and 2023 reaches
    // level 3.
    assertEquals(2023 -> 3, levels()(3))
    assertEquals(200, (call(ctl.getInstallationSituation, """{"ids":[2023]}""") \ 0 \ "threshold" \ "alertLimit").as[Int])
  }
}
