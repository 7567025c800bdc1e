/*
 * Anorm-backed campaign persistence on a Play `Database`. It creates campaigns and forms with ids
 * computed as the current maximum plus one, and reads a campaign together with per-site answer
 * statistics. It also replaces a campaign and its site links by deleting and reinserting them, and
 * lists campaigns with counts of validated forms. Public methods open their own connection or
 * transaction and pass it implicitly to the private `...WC` helpers, so several statements run on
 * one connection and commit or roll back together.
 */
package dao.pgsse.campaign

import java.sql.Connection

import dao.pgsse.form.{FormDao, FormWithStats}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import anorm.{SqlParser, ~, _}
import anorm.SqlParser.scalar
import dao.pgsse.survey.question.ExportQuestion
import util.{PgsseUtil, SearchParameters}

class AnormCampaignDao @Inject()(database: Database, formDao: FormDao) extends CampaignDao {

  /**
   * Returns the new campaign code, not a row count. The code is the table maximum plus one, read
   * in the same transaction: with a maximum of 4 the new row gets code 5, label "Campagne 5" and
   * status 1. An empty table gives 1 through coalesce.
   */
  override def createCampaign(user: String, idDiagnostic: Long): Int =
    database.withTransaction { implicit c =>
      val maxId: Int =
        SQL"select coalesce(max(codecampagne),0) + 1 from pgsse_campagnes".as(scalar[Int].single)
      SQL"""insert into pgsse_campagnes(
                 idDiagnostic, codecampagne, libelle, loginmaj, datemaj, statut
               ) values (
                $idDiagnostic,
                $maxId,
                ${"Campagne " + maxId},
                $user,
                ${DateTime.now().toDate},
                1
            )""".executeUpdate()
      maxId
    }

  /**
   * Yields one row per site linked to the campaign. Form columns come back null when no form
   * exists yet, because of the left join. nbTotal is the restriction count for the site's station
   * type (rows with no installation type, or one matching the site's installation) minus the r3
   * count. For example, 12 restrictions and an r3 count of 2 give 10, and a missing r3 row counts
   * as 0, giving 12.
   */
  private def getCampaignStationWC(idCampaign: Long, idSurvey: Long)(implicit c: Connection): Seq[FormWithStats] =
    SQL"""
            select
                pgs.idDiagnostic,
                pf.idFormulaire,
                codesite code,
                pgs.typestation,
                pf.statut,
                dateformulaire,
                loginTechnicien,
                r.nbRepondu,
                coalesce(r2.nbTotal, 0) - coalesce(r3.nbnonpertinent, 0) nbTotal,
                ordrepassage
                from pgsse_campagnes_sites pgs
                    left join pgsse_formulaires pf on (pf.code = pgs.codesite and pf.codecampagne = pgs.codecampagne)
                    left join aep_installations i on (i.codeinstallation = pgs.codesite)
                    left join (
                        select codevisite, count(*) nbRepondu from pgsse_reponses where idquestion is not null group by codevisite
                    ) r on r.codevisite = pf.idFormulaire
                    left join (
                        select typeinstallation, typestation, count(*) nbTotal
                            from pgsse_questions_restrictions
                                where idenquete = $idSurvey
                                    group by typeinstallation, typestation
                    ) r2 on (r2.typestation = pgs.typestation and (r2.typeinstallation is null or r2.typeinstallation = i.typeinstallation))
                    left join (
                        select codevisite, count(*) nbNonPertinent from pgsse_reponses pr
                            left join pgsse_questions pq on pq.idparagraphe = pr.idparagraphe
                                where reponseboolean is true and pr.idquestion is null group by codevisite
                    ) r3 on r3.codevisite = idFormulaire
                where pgs.codecampagne = $idCampaign""".as(FormWithStats.parser.*)

  /**
   * Both `single` parsers throw if the campaign or its diagnostic row is absent. The survey id
   * comes from the diagnostic and selects which question restrictions feed the per-site totals.
   */
  override def getCampaign(idCampaign: Long): CampaignWithLinks =
    database.withTransaction { implicit c =>
      val camp = SQL"select * from pgsse_campagnes where codecampagne = $idCampaign".as(Campaign.parser.single)
      val idSurvey = SQL"select idenquete from pgsse_diagnotics where idDiagnostic = ${camp.idDiag}".as(scalar[Int].single)
      new CampaignWithLinks(camp, Some(getCampaignStationWC(camp.idCampaign.get, idSurvey)))
    }

  /**
   * Runs on the caller's connection, so within `updateCampaign` this delete is rolled back if a
   * later insert fails.
   */
  private def deleteCampaignWC(idCampaign: Long)(implicit c: Connection): Int =
    SQL"delete from pgsse_campagnes where codecampagne = $idCampaign".executeUpdate()

  /**
   * Removes every site link for this campaign and diagnostic, then inserts one row per station
   * with its type, code and visit order. The result adds deleted and inserted counts: replacing 3
   * links with 2 returns 5.
   */
  private def updateCampaignStationWC(stations: Seq[FormWithStats], idCampaign: Long, idDiag: Long)(implicit c: Connection): Int =
    (SQL"delete from pgsse_campagnes_sites where idDiagnostic = $idDiag and codecampagne = $idCampaign".executeUpdate() +
      stations.map(station => {
        SQL"""
                    insert into pgsse_campagnes_sites (
                        idDiagnostic, codecampagne, typestation, codesite, ordrepassage
                    ) values (
                        $idDiag, $idCampaign, ${station.stationType}, ${station.code}, ${station.order}
                    )
                """
          .executeUpdate()
      }).sum)

  /**
   * Replaces the campaign row by deleting it and inserting it again with the given code, inside
   * one transaction. The return value sums the rows deleted and inserted. When `link_stations` is
   * None the site links are left alone and add 0. `idCampaign.get` and `idDiag.get` throw when
   * these are None.
   */
  override def updateCampaign(user: String, campaign: CampaignWithLinks): Int =
    database.withTransaction { implicit c =>
      deleteCampaignWC(campaign.idCampaign.get) +
        SQL""" insert into pgsse_campagnes (
                    codecampagne, idDiagnostic, libelle, commentaire, dateDebut,
                    dateFin, loginmaj, datemaj, statut, typestation
                ) values (
                    ${campaign.idCampaign},
                    ${campaign.idDiag},
                    ${campaign.name},
                    ${campaign.comment},
                    ${campaign.startDate.map(date => date.toDate)},
                    ${campaign.endDate.map(date => date.toDate)},
                    $user,
                    ${DateTime.now.toDate},
                    ${campaign.status},
                    ${campaign.stationType}
                )""".executeUpdate() +
        campaign.link_stations.map(links => {
          updateCampaignStationWC(links, campaign.idCampaign.get, campaign.idDiag.get)
        }).getOrElse(0)
    }

  /**
   * Only one statement is run, so a plain connection is used rather than a transaction.
   */
  override def deleteCampaign(idCampaign: Long): Int = {
    database.withConnection { implicit c =>
      deleteCampaignWC(idCampaign)
    }
  }

  /**
   * Returns the new form id. The diagnostic is copied from the campaign, and `single` throws if
   * the campaign does not exist.
   */
  override def createCampaignForm(user: String, idCampaign: Long, stationType: Long, idStation: Long): Int =
    database.withTransaction { implicit c =>
      val idDiagnostic: Int =
        SQL"select idDiagnostic from pgsse_campagnes where codecampagne = $idCampaign"
          .as(scalar[Int].single)
      // The transaction-scoped advisory lock makes concurrent callers wait here until this
      // transaction ends. This keeps two of them from reading the same maximum and inserting the
      // same `idFormulaire`.
      SQL"select pg_advisory_xact_lock(hashtext('pgsse_formulaires'))".execute()
      val maxId: Int =
        SQL"select coalesce(max(idFormulaire),0) + 1 from pgsse_formulaires"
          .as(scalar[Int].single)
      SQL"""insert into pgsse_formulaires(
                 idFormulaire, idDiagnostic, typeStation, code, codecampagne, loginmaj, datemaj, statut
                ) values (
                    $maxId,
                    $idDiagnostic,
                    $stationType,
                    $idStation,
                    $idCampaign,
                    $user,
                    ${DateTime.now().toDate},
                    1
            )""".executeUpdate()
      maxId
    }

  /**
   * Lists only campaigns with status 2. An admin user sees all of them; other users see only
   * campaigns whose diagnostic belongs to their own intervenant. `utilisateurs` is joined by a
   * plain comma and narrowed to one row by the login filter. The conditions built from the search
   * parameters are spliced into the SQL as raw text through `#$`, not bound as parameters.
   */
  override def getPhase1InProgress(user: String, params: SearchParameters): Seq[CampaignWithStats] =
    database.withConnection { implicit c =>
      val cond = PgsseUtil.getConditionsFromParams(params)
      // nbvalide counts the campaign's forms with status above 1 and is null when there are none.
      // nbInstallations counts linked sites, and 0 when none exist.
      SQL"""
                select
                    pc.idDiagnostic,
                    pc.codecampagne,
                    pc.libelle,
                    nbV.nbvalide,
                    count(pcs.*) as nbInstallations,
                    pc.statut,
                    pc.datedebut,
                    pc.datefin,
                    pc.loginmaj
                from pgsse_campagnes pc
                    left join pgsse_diagnotics pdi on (pdi.idDiagnostic = pc.idDiagnostic)
                    left join pgsse_campagnes_sites pcs on (pc.codecampagne = pcs.codecampagne)
                    left join intervenants i on (i.codeintervenant = pdi.codeintervenant)
                    left join aep_udi au on (au.codeinstallation = pdi.codeinstallation)
                    left join aep_secteurs ase on (ase.identifiant = pdi.codesecteur)
                    left join (
                        select codecampagne, count(*) nbvalide from pgsse_formulaires
                            where statut > 1
                            group by codecampagne
                    ) nbV on (nbV.codecampagne = pc.codecampagne),
                    utilisateurs u
                where login = $user and pc.statut = 2
                    and (isadmin = '1'or pdi.codeintervenant = u.codeintervenant)
                    #$cond
                    group by pc.idDiagnostic, pc.codecampagne, pc.libelle, pc.statut, pc.datedebut, pc.datefin, pc.loginmaj, nbV.nbvalide
            """.as(CampaignWithStats.parser.*)
    }

  /**
   * Computes the same statistics as `getPhase1InProgress` with no user or status filter, for one
   * diagnostic, on the caller's connection.
   */
  override def getDiagnosticCampaignWithStatsWC(idDiagnostic: Long)(implicit c: Connection): Seq[CampaignWithStats] =
    SQL"""
            select
                pc.idDiagnostic,
                pc.codecampagne,
                pc.libelle,
                nbV.nbvalide,
                count(pcs.*) as nbInstallations,
                pc.statut,
                pc.datedebut,
                pc.datefin,
                pc.loginmaj
            from pgsse_campagnes pc
                left join pgsse_diagnotics pdi on (pdi.idDiagnostic = pc.idDiagnostic)
                left join pgsse_campagnes_sites pcs on (pc.codecampagne = pcs.codecampagne)
                left join (
                    select codecampagne, count(*) nbvalide from pgsse_formulaires
                        where statut > 1
                        group by codecampagne
                ) nbV on (nbV.codecampagne = pc.codecampagne)
            where pc.idDiagnostic = $idDiagnostic
                group by pc.idDiagnostic, pc.codecampagne, pc.libelle, pc.statut, pc.datedebut, pc.datefin, pc.loginmaj, nbV.nbvalide
        """.as(CampaignWithStats.parser.*)

  override def getQuestionsExport(idSurvey: Long, idsCampaign: Seq[Long]): Seq[ExportQuestion] =
    database.withTransaction{ implicit c =>
      // Reads the first and second columns by position, as site code and the constant selected
      // beside it.
      val parser: RowParser[Int ~ Int] = SqlParser.get[Int](1) ~ SqlParser.get[Int](2)
      val cond =
        // An empty id list becomes the literal condition false, so the query returns no rows
        // instead of producing invalid SQL for an empty IN list. The ids are Longs, so only digits
        // and commas reach the spliced text.
        if (idsCampaign.nonEmpty) s"codecampagne in (${idsCampaign.mkString(",")})"
        else "false"
      // Each site code is paired with the constant 7 as the second element of the tuple passed to
      // `FormDao`.
      val stations = SQL"""
                select codesite, 7 from pgsse_campagnes_sites where #$cond
            """.as(parser.*).map { case a ~ b => (a, b) }
      // With no linked sites, the result is Nil and `FormDao` is not called.
      if (stations.nonEmpty)
        formDao.getQuestionsExport(idSurvey, stations)
      else Nil
    }

}
