/*
 * Tests the import of a tank description CSV through importStationDescription. A good line
 * rewrites installation 2030 and its description tables, bad lines are answered cell by cell with
 * nothing written, and other installation types and malformed messages are refused.
 */
package installation

import installation.InstallationFixtures._
import fr.aquasys.utils.InstallationTypeUtil.TANK
import helpers.TestApp
import helpers.TestApp.call
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.db.Database
import play.api.libs.json.Json
import anorm._

class InstallationImportTest {
  @Before def fixtures(): Unit = {
    installations((2030, "IMP2030", 3))
    // The operator link is written with typeintervenant 2, as the last check of the first test
    // reads.
    parameter("contributorTypeOperator", "2")
    // Clears the description tables of 2030 and sets up the lookups a line resolves: the commune
    // named Ambérieu-en-Bugey, sandre code 2050 labelled 'Porte', and contributor 2830.
    sql(Seq("inst_equipements_detail", "inst_equipements_electro", "inst_electricite_com", "inst_securite_autre").map(t => s"delete from $t where codeinstallation = 2030") ++ Seq(
      "delete from communes where codecommune = '01004'", "insert into communes values ('01004', 'Ambérieu-en-Bugey')",
      "delete from codes_sandre where code = 2050", "insert into codes_sandre values ('INSTALLATIONS.TYPEACCES', 2050, 'Porte')",
      "delete from intervenants where codeintervenant = 2830", "insert into intervenants values (2830, 'Operator 2830')"): _*)
  }

  /** A tank description file: a header, then one line per map of (column index -> cell). */
  private def file(lines: Map[Int, String]*): String =
    ("header" +: lines.map(cells => (0 until 97).map(i => cells.getOrElse(i, "")).mkString(";"))).mkString("\n")

  private def importFile(content: String, installationType: Int = TANK) =
    // The type defaults to TANK; fileName is sent but nothing here checks it.
    call(ctl.importStationDescription, Json.obj("installationType" -> installationType, "fileContent" -> content, "fileName" -> "tank.csv").toString)

  private def row(query: String): String = TestApp.get[Database].withConnection { implicit c => SQL(query).as(SqlParser.scalar[String].single) }

  @Test def importWritesTheDescriptionTables(): Unit = {
    // Cells are resolved by lookup: the commune name becomes '01004', "1,5" becomes 1.5,
    // 03/07/2015 becomes 2015-07-03, "porte" matches the label 'Porte' as 2050, and "operator
    // 2830" matches 'Operator 2830'. So label matching ignores case.
    val line = Map(1 -> "IMP2030", 2 -> "Imported", 3 -> "Ambérieu-en-Bugey", 6 -> "operator 2830", 7 -> "1,5", 8 -> "2", 10 -> "03/07/2015",
      12 -> "oui", 15 -> "NON", 16 -> "oui", 24 -> "oui", 25 -> "Tele", 50 -> "2", 51 -> "porte", 92 -> "G1", 94 -> "12")
    // An empty array means the line raised no error.
    assertEquals(Json.arr(), importFile(file(line)))
    assertEquals("Imported|01004|1.5|2|2015-07-03 00:00:00|1|f",
      row("select concat_ws('|', nom, codecommune, x, y, datecreation, codeexploitation, zoneinondable) from aep_installations where codeinstallation = 2030"))
    assertEquals("0", row("select string_agg(codeequipement::varchar, ',') from inst_equipements_detail where codeinstallation = 2030"))
    assertEquals("G1|12", row("select nomgroupe || '|' || hmt from inst_equipements_electro where codeinstallation = 2030"))
    assertEquals("true|Tele", row("select hastelegestion || '|' || descriptiontelegestion from inst_electricite_com where codeinstallation = 2030"))
    assertEquals("2050|2", row("select protection || '|' || nbprotection from inst_securite_autre where codeinstallation = 2030"))
    assertEquals("2830|2", row("select codeintervenant || '|' || typeintervenant from lien_installations_intervenants where codeinstallation = 2030"))
  }

  @Test def badLinesAreAnsweredAndNothingIsWritten(): Unit = {
    // The second line has an unknown code IMPX2999 and "abc" in a numeric cell. Columns are
    // lettered from A at index 0, so index 1 is B and index 7 is H.
    val errors = importFile(file(Map(1 -> "IMP2030", 2 -> "Not written"), Map(1 -> "IMPX2999", 7 -> "abc")))
    assertEquals(Json.arr(Json.obj("code" -> "IMPX2999", "error" -> "le code \"IMPX2999\" n'est pas défini. Colonne B"),
      Json.obj("code" -> "IMPX2999", "error" -> "la valeur \"abc\" n'est pas reconnue comme valeur numérique. Colonne H")), errors)
    // The first line is valid but still not written, since the name stays "Name 2030": one bad
    // line stops the whole file.
    assertEquals("Name 2030", row("select nom from aep_installations where codeinstallation = 2030"))
    // Type 5 has no specific import, so even an empty file is refused with this message.
    assertEquals(Json.arr(Json.obj("code" -> "ERROR", "error" -> "Le type station n'a pas d'import spécifique")), importFile(file(), 5))
    // A message without the import fields answers 400.
    assertEquals(400, (call(ctl.importStationDescription, "{}") \ "error").as[Int])
  }
}
