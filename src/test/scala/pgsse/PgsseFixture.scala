/*
 * Resets the PGSSE test data before each test. It first deletes every row whose key lies between
 * 1000 and 1999 in each listed table, along with the pgsse_ logins, the PGSSE_ parameters, commune
 * 01999 and the PGSSE_ETAT codes. It then inserts one fixed set of rows, passing the deletes and
 * then the inserts to TestApp.sql in that order. The PGSSE_ parameters are deleted and never
 * reinserted, so each test starts with the danger thresholds unset. Tests call reset from their
 * @Before method and reach the controller through ctrl.
 */
package pgsse

import controllers.controller.PgsseController
import helpers.TestApp

/** Rows of one survey, two diagnostics (contributors 1001 and 1002) and their campaign, forms, dangers and actions. */
object PgsseFixture {
  /**
   * Evaluated on first access and then shared by every test class that imports this object.
   */
  lazy val ctrl: PgsseController = TestApp.get[PgsseController]

  /**
   * Each entry names a table and its key column, and appending " between 1000 and 1999" turns it
   * into a delete of the fixture id range, so rows outside that range are left alone; deleting
   * before inserting lets reset run twice without duplicate keys. In the inserted rows,
   * pgsse_admin has the admin flag, pgsse_user is tied to 1001 and pgsse_hab only holds
   * habilitation INSTALLATION_CONTRIB_1002. Diagnostic 1001 owns dangers 1001 to 1003 and
   * diagnostic 1002 owns danger 1004. Frequency times gravity over detectability gives 4×5/1 = 20,
   * 8×10/1 = 80 and 20×10/4 = 50 for the first three, the scores the threshold tests rely on.
   */
  def reset(): Unit = TestApp.sql(
    Seq("pgsse_definitions where idenquete", "pgsse_paragraphes where idenquete", "pgsse_paragraphes_restrictions where idparagraphe",
      "pgsse_questions where idenquete", "pgsse_questions_restrictions where idenquete", "pgsse_questions_valeurs where idenquete",
      "pgsse_reponses where codevisite", "pgsse_reponses_doc where codevisite", "pgsse_diagnotics where iddiagnostic",
      "pgsse_campagnes where codecampagne", "pgsse_campagnes_sites where codecampagne", "pgsse_formulaires where idformulaire",
      "pgsse_documents where iddiagnostic", "pgsse_activites where iddiagnostic", "pgsse_dangers where iddanger",
      "pgsse_actions where idaction", "pgsse_actions_doc where idaction", "aep_udi where codeinstallation", "aep_secteurs where identifiant",
      "intervenants where codeintervenant", "aep_installations where codeinstallation", "evenements_installations where codeinstallation")
      .map(t => s"delete from $t between 1000 and 1999") ++ Seq(
      "delete from utilisateurs where login like 'pgsse_%'", "delete from utilisateurs_habilitations where login like 'pgsse_%'", "delete from utilisateurs_stations where login like 'pgsse_%'",
      "delete from parametres where parametre like 'PGSSE_%'", "delete from communes where codecommune = '01999'",
      "delete from codes_sandre where champ = 'PGSSE_ETAT'",
      """insert into utilisateurs values ('pgsse_admin', '1', null), ('pgsse_user', '0', 1001), ('pgsse_hab', '0', 1999);
         insert into utilisateurs_habilitations values ('pgsse_hab', 'INSTALLATION_CONTRIB_1002');
         insert into utilisateurs_stations values ('pgsse_user', 'INSTALLATION', 1001);
         insert into intervenants (codeintervenant, nom, siret, codecommune) values (1001, 'Régie de l''Est', '111', '01999'), (1002, 'Bourg', '222', null);
         insert into aep_udi values (1001, 'UDI Nord'); insert into aep_secteurs values (1001, 'Secteur A');
         insert into communes values ('01999', 'Ambérieu'); insert into codes_sandre (champ, code, libelle) values ('PGSSE_ETAT', 2, 'Bon');
         insert into aep_installations (codeinstallation, identifiant, nom, typeinstallation, codecommune, x, y) values (1001, 'INST1001', 'Station', 3, '01999', 5.3, 46.2);
         insert into pgsse_definitions values (1001, '2020-01-01', '2020-01-01', '2020-12-31', 33, null, 'pgsse_admin', 'Enquête', 1);
         insert into pgsse_paragraphes values (1001, 1001, 'Ressource', 1);
         insert into pgsse_paragraphes_restrictions values (1001, 7, 3), (1001, 8, null);
         insert into pgsse_questions values (1001, 1001, 1001, 'État du captage', 1, true, 1, 'PGSSE_ETAT', false);
         insert into pgsse_questions_restrictions values (1001, 1001, 7, 3), (1001, 1001, 8, null);
         insert into pgsse_questions_valeurs values (1001, 1001, 1, 'Oui');
         insert into pgsse_diagnotics values (1001, 1001, 1001, 1001, 1001, 1, 'diag', null, 'pgsse_admin'), (1002, 1001, 1002, null, null, 1, null, null, null);
         insert into pgsse_campagnes values (1001, 1001, 'Campagne 1001', null, '2020-03-01', null, 'pgsse_admin', null, 2, 7);
         insert into pgsse_campagnes_sites values (1001, 1001, 7, 1001, 1);
         insert into pgsse_formulaires (idformulaire, iddiagnostic, typestation, code, codecampagne, statut) values (1001, 1001, 7, 1001, 1001, 2), (1002, 1001, 8, 1001, null, 1);
         insert into pgsse_reponses values (1001, 1001, 1001, 1001, false, 2, 'yes', 'ok'), (1001, 1002, 1001, 1001, true, null, 'no', null);
         insert into pgsse_reponses_doc values (1001, 1001, 1001, 'photo.jpg', 'vue');
         insert into pgsse_documents (iddiagnostic, lexique, existant) values (1001, 3, true);
         insert into pgsse_activites (iddiagnostic, category, regie) values (1001, 2, true);
         insert into pgsse_dangers (iddanger, iddiagnostic, typestation, codeelement, frequence, gravite, detectabilite, datecreation, codevisite) values
           (1001, 1001, 7, 1001, 4, 5, 1, '2021-01-01', 1001), (1002, 1001, 8, 1001, 8, 10, 1, null, 1002), (1003, 1001, null, null, 20, 10, 4, null, null),
           (1004, 1002, null, null, 1, 1, 1, null, null);
         insert into pgsse_actions (idaction, iddiagnostic, iddanger, datecreation) values (1001, 1001, 1001, '2021-05-01');
         insert into pgsse_actions_doc values (1001, 1001, 'plan.pdf', 'plan');
         insert into evenements_installations (codeinstallation, numero, codecampagne) values (1001, 1001, 1)""")
    : _*)
}
