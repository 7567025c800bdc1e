/*
 * Builds the paged borehole table from SQL parts: filter fragments with bound values, the from and
 * join parts, and a select list. InstallationTableSQL.tableLines runs these and parses the rows
 * with BoreholeTableLine.parser. The type filter is always the borehole type, while usage and
 * free-text search add fragments only when set.
 */
package dao.installationTypes.borehole.itf

import dao.installationTypes.borehole.domain.{BoreholeTableInput, BoreholeTableLine}
import fr.aquasys.utils.InstallationTypeUtil
import javax.inject.Inject
import play.api.db.Database
import util.{InstallationSQLUtil, InstallationTableSQL}
import util.InstallationTableSQL.SqlPart

class AnormBoreholeTableDao @Inject()(database: Database) extends BoreholeTableDao {

  override def getBoreholeTable(input: BoreholeTableInput, administratorCode: Option[String] = None, operatorCode: Option[String] = None,
                                allowedStations: Seq[Int] = Seq(), habilitations: String = ""): (Seq[BoreholeTableLine], Int) = {
    database.withConnection { implicit c =>
      // The usage filter uses exists, so a borehole matches when any of its usages equals the
      // value bound to the ? placeholder, and it still appears once. flatten drops the filters
      // left unset.
      val criterias =
        InstallationTableSQL.criterias(input.city, Some(InstallationTypeUtil.BOREHOLE), input.dataOrigin, input.withoutCode, input.status,
          input.filterIds, allowedStations, habilitations, input.referentIds, input.operatorIds) ++ Seq(
          input.usage.map(usage => SqlPart(" and exists (select 1 from inst_forages_usages u where u.codeinstallation = i.codeinstallation and u.codeusage = ?)", usage)),
          input.searchValue.map(searchValue => SqlPart(InstallationSQLUtil.installationSearchSQL(searchValue, InstallationTypeUtil.BOREHOLE)))
        ).flatten

      // The select reads administrator, operator and lienInstInt columns that none of the literal
      // joins here declare; the contributorJoins parts sit between the base table and these joins.
      // The aquifer join keeps the smallest code, so aquifers 12 and 7 give aquifer 7 on one row.
      // Usages are pre-aggregated per installation, so usages 3 and 1 give "1,3" without
      // duplicating rows. WHERE true lets each criterion be appended as an " and" fragment.
      val tables =
        SqlPart("from aep_installations i") +: InstallationTableSQL.contributorJoins(administratorCode, operatorCode) :+ SqlPart("""
                left join inst_forages f on (f.codeinstallation = i.codeinstallation)
                left join aquiferes a on (a.code = (select min(fa.codeaquifere) from inst_forages_aquiferes fa where fa.codeinstallation = i.codeinstallation))
                left join (select codeinstallation, STRING_AGG(codeusage::varchar, ',' order by codeusage) usages
                    from inst_forages_usages group by codeinstallation) fu on (fu.codeinstallation = i.codeinstallation)
                left join aep_secteurs sec on (i.idSecteur = sec.identifiant)
                left join communes com on (com.codecommune = i.codecommune)
                WHERE true
           """)

      // Projection, mode and status codes become labels through getSandreLabel; left joins leave
      // depth, aquifer and sector null for a borehole without those rows.
      InstallationTableSQL.tableLines("""
          SELECT
             i.codeinstallation id,
             i.identifiant code,
             i.nom,
             i.codecommune townCode,
             concat(coalesce(com.nom, ''), ' [', com.codecommune, ']') townName,
             i.x,
             i.y,
             i.typeprojection::integer projection,
             getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer) projectionLabel,
             f.profondeur depth,
             getSandreLabel('PIEZOMETRES.MODEGISEMENT', f.modegisement) fieldMode,
             a.libelle aquifer,
             i.jobexecutionid,
             i.statut status,
             getSandreLabel('ANALYSES.STATUT', i.statut) statusLabel,
             administrator.administratorId,
             administrator.administratorName,
             operator.operatorId,
             operator.operatorName,
             i.originedonnees dataOrigin,
             lienInstInt.internalRef,
             sec.identifiant idsecteur,
             sec.libelle libellesecteur,
             fu.usages
       """, tables, criterias, input.forceLoad, BoreholeTableLine.parser)
    }
  }
}
