/*
 * Reads and writes installation analysis rows in the inst_analyses table with Anorm, opening one
 * connection or transaction from the injected Play Database for each call. Optional date bounds
 * and filters become SQL fragments appended to each query: most are spliced in as raw text with
 * #$, while getByType binds them as named parameters. get and getByType return an uncapped count
 * alongside a list capped at 5000 rows unless forceLoad is true, so a caller can compare the two
 * to see whether the list was cut. Rows map to domain types through the parsers on their companion
 * objects.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm.SqlParser._
import dao.installation.domain._
import dao.installation.itf.InstallationAnalysisDao
import anorm._
import fr.aquasys.utils.{DateUtil, StringUtil}
import org.joda.time.DateTime
import play.api.db.Database

class AnormInstallationAnalysisDao @Inject()(database: Database) extends InstallationAnalysisDao {
  /**
   * The count query has no limit, so with 6000 matching rows and forceLoad absent the result is
   * (6000, a list of 5000 rows).
   */
  override def get(params: InstallationAnalysisCriterias): (Int, Seq[InstallationAnalysis]) = database.withConnection {
    implicit connection =>
      // Both date bounds are inclusive, and an absent bound gives an empty string, which leaves
      // that filter off. The text from DateUtil.getPostgreDate is inserted as raw SQL rather than
      // bound as a parameter.
      val start = params.startDate.map(s => " and dateanalyse >= " + DateUtil.getPostgreDate(s)).getOrElse("")
      val end = params.endDate.map(s => " and dateanalyse <= " + DateUtil.getPostgreDate(s)).getOrElse("")
      // results are capped unless a full load is requested
      val limit = if (!params.forceLoad.contains(true)) " limit 5000" else ""
      val nbElements = SQL"select count(*) from inst_analyses where codeinstallation = ${params.id} #$start #$end"
        .as(scalar[Int].single)
      val analysis = SQL"select * from inst_analyses where codeinstallation = ${params.id} #$start #$end #$limit"
        .as(InstallationAnalysis.parser.*)
      (nbElements, analysis)
  }

  override def getByCriterias(installationAnalysisCriterias: InstallationAnalysisCriterias):
  Seq[InstallationAnalysis] = database.withConnection { implicit connection =>
    val start = installationAnalysisCriterias.startDate.map(s => " and dateanalyse >= " + DateUtil.getPostgreDate(s))
      .getOrElse("")
    val end = installationAnalysisCriterias.endDate.map(s => " and dateanalyse <= " + DateUtil.getPostgreDate(s))
      .getOrElse("")
    // Single quotes are doubled so that the code stays one SQL string literal: A'B becomes 'A''B'.
    val parameterCode = if(installationAnalysisCriterias.parameterCode.isDefined)
      " and codeparametre = '" + installationAnalysisCriterias.parameterCode.get.replace("'", "''") + "'"
    else
      ""
    // With group MAX, rows are collapsed to one per day, dated at noon, and each column takes its
    // own max, so one output row can mix values from different analyses. Two analyses at 08:15 and
    // 17:40 on one day give a single row dated 12:00 that day, read by dayParser.
    if (installationAnalysisCriterias.group.getOrElse("") == "MAX") {
      SQL"""select
                    max(codeinstallation) codeinstallation,
                    DATE_TRUNC('day', dateanalyse) + '12:00:00' as day,
                    max(codeproducteur) codeproducteur,
                    max(resultat) resultat,
                    max(codeparametre) codeparametre,
                    max(codeunite) codeunite,
                    max(coderemarque) coderemarque,
                    max(referenceanalyse) referenceanalyse,
                    max(commentaireanalyse) commentaireanalyse
                    from inst_analyses where codeinstallation = ${installationAnalysisCriterias.id}
                        #$parameterCode #$start #$end
                        group by day order by day
                """.as(InstallationAnalysis.dayParser.*)
    } else {
      // Any group value other than MAX, or none, returns every matching raw row, with no ordering
      // and no row cap.
      SQL"""select * from inst_analyses where codeinstallation = ${installationAnalysisCriterias.id}
                  #$parameterCode #$start #$end""".as(InstallationAnalysis.parser.*)
    }
  }

  /**
   * For each installation, the subquery finds its latest dateanalyse, not after maxDate when one
   * is given. The outer query then returns every row at that exact instant, so several parameters
   * measured together all come back.
   */
  override def getLastMeasures(ids: Seq[Long], maxDate: Option[DateTime]): Seq[InstallationAnalysis] =
    database.withConnection { implicit connection =>
      // An empty id list returns early, because the query would otherwise contain an empty IN ()
      // list.
      if (ids.isEmpty) {
        Seq()
      } else {
        val maxDateReq = maxDate.map(m => " AND dateanalyse <= " + DateUtil.getPostgreDate(m)).getOrElse("")
        val inList = StringUtil.inListLong(ids)
        SQL"""select * from inst_analyses WHERE (codeinstallation,dateanalyse) IN (
                     select codeinstallation, max(dateanalyse) from inst_analyses where codeinstallation IN (#$inList) #$maxDateReq group by codeinstallation
                   )""".as(InstallationAnalysis.parser.*)
      }
  }

  override def getByType(criterias: InstallationsAnalysisCriterias): (Seq[InstallationAnalysis], Int) = database
    .withConnection { implicit connection =>
      // Each criterion that is present yields a SQL fragment paired with its bound value, and
      // flatten drops the absent ones. This keeps the fragments and the parameters aligned, so
      // each placeholder in the SQL has its value.
      val conditions: Seq[(String, NamedParameter)] = Seq(
        criterias.startDate.map(d => (" AND dateanalyse >= {startDate}", NamedParameter("startDate", d.toDate))),
        criterias.endDate.map(d => (" AND dateanalyse <= {endDate}", NamedParameter("endDate", d.toDate))),
        criterias.installationType.map(t => (" AND typeinstallation = {installationType}", NamedParameter("installationType", t))),
        criterias.parameters.map(p => (" AND codeparametre in ({parameters})", NamedParameter("parameters", p)))
      ).flatten
      val sqlParams = conditions.map(_._1).mkString("")
      val namedParams = conditions.map(_._2)
      val limit = if (!criterias.forceLoad.contains(true)) "limit 5000" else ""
      // The "where true" prefix lets every fragment begin with AND, even when no criterion is
      // present. Both queries join aep_installations because typeinstallation is read from that
      // table.
      val nbResult = SQL(s"""select count(dateanalyse) from inst_analyses a inner join aep_installations i
                     on a.codeinstallation = i.codeinstallation
                 where true $sqlParams""").on(namedParams: _*).as(scalar[Int].single)
      (SQL(s"""select
                     a.codeinstallation,
                     dateanalyse,
                     codeproducteur,
                     resultat,
                     codeparametre,
                     codeunite,
                     coderemarque,
                     referenceanalyse,
                     commentaireanalyse
                 from inst_analyses a inner join aep_installations i
                     on a.codeinstallation = i.codeinstallation
                 where true$sqlParams $limit""").on(namedParams: _*).as(InstallationAnalysis.parser.*), nbResult)
  }

  /**
   * The $ interpolation lets Anorm bind the Seq as a list of parameters rather than as one value.
   */
  override def getByIds(ids: Seq[Long]): Seq[InstallationAnalysis] = database.withConnection { implicit connection =>
    SQL"select * from inst_analyses where codeinstallation in ($ids)".as(InstallationAnalysis.parser.*)
  }

  /**
   * Runs one INSERT per element on the same connection and sums the update counts, so an empty Seq
   * returns 0 without running any query. A None field, such as a missing analysisDate, is inserted
   * as NULL.
   */
  override def create(installationAnalysis: Seq[InstallationAnalysis]): Int = database.withConnection { implicit connection =>
    installationAnalysis.map(ia => SQL"""INSERT INTO inst_analyses (codeinstallation, dateanalyse, codeproducteur, resultat, codeparametre, codeunite, coderemarque, referenceanalyse, commentaireanalyse)
            VALUES (
               ${ia.code},
               ${ia.analysisDate.map(_.toDate)},
               ${ia.producerCode},
               ${ia.result},
               ${ia.parameterCode},
               ${ia.unitCode},
               ${ia.remarkCode},
               ${ia.analysisRef},
               ${ia.analysisComment}
            )""".executeUpdate()).sum
  }

  /**
   * The inner joins keep only analyses whose installation has an inst_sites_indus row. The left
   * joins add the parameter label and a linked installation of type 2 (as stepnom), both null when
   * absent. An analysis appears once for each matching lien_stations row.
   */
  override def getAllConventionsAnalysis: Seq[InstallationConventionsAnalysis] = database.withConnection { implicit connection =>
    SQL"""select siret, aep_installations.nom, dateanalyse, resultat, codeparametre, analyses_parametres.libellelong, codeunite, commentaireanalyse, idstation, step.nom as stepnom
                 from inst_analyses inner join aep_installations on (inst_analyses.codeinstallation=aep_installations.codeinstallation)
                 inner join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
                 left join analyses_parametres on (inst_analyses.codeparametre=analyses_parametres.code)
                 left join lien_stations on (lien_stations.idstationliee=aep_installations.identifiant and typestation=7 and typestationliee=7)
                 left join aep_installations step on (idstation=step.identifiant and step.typeinstallation=2)"""
      .as(InstallationConventionsAnalysis.parser.*)
  }

  /**
   * Gives one row per parameter name: its first date, its last date and its number of analyses.
   * Analyses whose codeparametre has no analyses_parametres row are dropped by the inner join.
   */
  override def getInstallationAnalysisStats(idInstallation: Long): Seq[InstallationAnalysisStats] =
    database.withTransaction { implicit c =>
      SQL"""select ap.nom, min(dateanalyse) datedebut, max(dateanalyse) datefin, count(dateanalyse) nbAnalyses from inst_analyses ia
                 inner join analyses_parametres ap on (ia.codeparametre = ap.code)
                    where codeinstallation = $idInstallation
                 group by ap.nom
               """.as(InstallationAnalysisStats.parser.*)
    }

  override def getInstallationAnalysisParameters(idInstallations: Seq[Long]): Seq[String] =
    database.withTransaction { implicit c =>
      // An empty id list applies no installation filter, so it returns the parameter codes of all
      // installations, unlike getLastMeasures, which returns nothing for an empty list. Null codes
      // are always excluded.
      val idParam = if(idInstallations.nonEmpty) "and codeinstallation in (" + StringUtil.inListLong(idInstallations) + ")" else ""
      SQL"""select distinct codeparametre from inst_analyses where codeparametre is not null #$idParam group by codeparametre""".as(scalar[String].*)
    }
}
