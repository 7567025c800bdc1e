/*
 * Writes installation and event fixture rows by deleting each row and inserting it again, so a
 * test can run again on the same database. It also reads a query result with any Anorm parser.
 */
package events

import anorm._
import helpers.TestApp
import play.api.db.Database

/** Fixtures of the events and visits tests (ids 3000-3999, logins evt_*). */
object EventFixtures {
  def query[T](sql: String, parser: ResultSetParser[T]): T = TestApp.get[Database].withConnection(implicit c => SQL(sql).as(parser))

  def installation(id: Int): Unit = TestApp.sql(s"delete from aep_installations where codeinstallation = $id",
    s"insert into aep_installations (codeinstallation, identifiant, nom) values ($id, 'EVT$id', 'Installation $id')")

  /**
   * An event is keyed by installation and number. Its date and its type 'T' are fixed, and
   * campaign 0 is used unless the test gives another one.
   */
  def event(id: Int, number: Int, comment: String = "c", campaign: Int = 0): Unit = TestApp.sql(
    s"delete from evenements_installations where codeinstallation = $id and numero = $number",
    s"""insert into evenements_installations (codeinstallation, numero, dateevenement, commentaires, codecampagne, type)
        values ($id, $number, '2024-01-15 10:00:00', '$comment', $campaign, 'T')""")
}
