/*
 * Shared setup of the installation tests: it gets the controller from the running application and
 * writes fixture rows by deleting and reinserting them, so every test starts from known data.
 */
package installation

import controllers.controller.InstallationController
import helpers.TestApp
import play.api.libs.json.JsValue

/** Fixtures of the installation tests: ids 2000-2999, logins inst_*. */
object InstallationFixtures {
  lazy val ctl: InstallationController = TestApp.get[InstallationController]

  def sql(statements: String*): Unit = TestApp.sql(statements: _*)

  /** Installations (id, code, type) with coordinates, after deleting them and their rows. */
  def installations(rows: (Int, String, Int)*): Unit = {
    val ids = rows.map(_._1).mkString(",")
    // Deletes from all three tables keyed by codeinstallation before inserting, so contributor
    // links and analyses from earlier runs are removed too.
    sql(Seq("aep_installations", "lien_installations_intervenants", "inst_analyses").map(t => s"delete from $t where codeinstallation in ($ids)") ++
      rows.map { case (id, code, t) =>
        // The name is "Name <id>" and the commune "2<id>", so 2001 gives '22001'; the coordinates
        // are always 1.5 and 2.5.
        s"insert into aep_installations (codeinstallation, identifiant, nom, typeinstallation, x, y, codecommune) values ($id, '$code', 'Name $id', $t, 1.5, 2.5, '2$id')"
      }: _*)
  }

  /** inst_admin (administrator), inst_some (rights on 2001 only), inst_none (no right). */
  def users(): Unit = sql("delete from utilisateurs where login like 'inst_%'", "delete from utilisateurs_stations where login like 'inst_%'",
    "insert into utilisateurs (login, isadmin) values ('inst_admin', '1'), ('inst_some', '0'), ('inst_none', '0')",
    "insert into utilisateurs_stations (login, typestation, idstation) values ('inst_some', 'INSTALLATION', 2001)")

  def parameter(name: String, value: String): Unit =
    sql(s"delete from parametres where parametre = '$name'", s"insert into parametres values ('$name', 'SIEAU', '$value')")

  /**
   * Reads a numeric field, "id" by default, from each element of a JSON array.
   */
  def ids(json: JsValue, field: String = "id"): Seq[Long] = json.as[Seq[JsValue]].map(j => (j \ field).as[Long])
}
