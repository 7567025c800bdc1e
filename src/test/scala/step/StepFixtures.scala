package step

import helpers.TestApp

/** Rows shared by the step tests: ids 5000-5999, logins stp_. */
object StepFixtures {
  /** Installations (id, type, town, status), an administrator, and a user with rights on the first one only. */
  def installations(rows: (Int, Int, String, Int)*): Unit = TestApp.sql(
    Seq("delete from utilisateurs where login like 'stp_%'", "delete from utilisateurs_stations where login like 'stp_%'",
      "insert into utilisateurs(login, isadmin) values ('stp_admin', '1'), ('stp_user', '0'), ('stp_none', '0')",
      s"insert into utilisateurs_stations values ('stp_user', 'INSTALLATION', ${rows.head._1})",
      s"delete from aep_installations where codeinstallation in (${rows.map(_._1).mkString(",")})") ++
      rows.map { case (id, t, town, status) =>
        s"insert into aep_installations(codeinstallation, identifiant, nom, typeinstallation, codecommune, statut) values ($id, 'STP$id', 'stp inst $id', $t, '$town', $status)"
      }: _*)
}
