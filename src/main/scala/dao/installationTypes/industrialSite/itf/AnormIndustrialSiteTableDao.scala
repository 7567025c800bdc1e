/*
 * Builds the paged industrial site table as one SQL query: filter fragments, a join part and a
 * select list handed to InstallationTableSQL.tableLines with IndustrialSiteTableLine.parser. The
 * inner join lists only installations that have an inst_sites_indus row, so no installation type
 * is passed to the shared criteria. Data origin, without-code, referent and operator filters are
 * left unset.
 */
package dao.installationTypes.industrialSite.itf

import javax.inject.Inject

import dao.installationTypes.industrialSite.domain.{IndustrialSiteTableInput, IndustrialSiteTableLine}
import fr.aquasys.utils.InstallationTypeUtil
import play.api.db.Database
import util.{InstallationSQLUtil, InstallationTableSQL}
import util.InstallationTableSQL.SqlPart

class AnormIndustrialSiteTableDao @Inject()(implicit database: Database) extends IndustrialSiteTableDao {

  override def getIndustrialSitesTable(input: IndustrialSiteTableInput, allowedStations: Seq[Int] = Seq(), habilitations: String = ""):
  (Seq[IndustrialSiteTableLine], Int) = {

    database.withConnection { implicit c =>
      // The activity filter matches a site whose value equals any of its four activity codes.
      // ICPE, discharge agreement and search add fragments only when set, and flatten drops the
      // rest.
      val criterias = InstallationTableSQL.criterias(input.city, None, None, None, input.status, input.filterIds, allowedStations,
        habilitations, None, None) ++ Seq(
        input.activity.map(activity => SqlPart(" and ? in (si.codeactivite, si.codeactivite2, si.codeactivite3, si.codeactivite4)", activity)),
        input.ICPE.map(icpe => SqlPart(" and si.icpe = ?", icpe)),
        input.dischargeAgreement.map(agreement => SqlPart(" and si.conventionrejet = ?", agreement)),
        input.searchValue.map(s => SqlPart(InstallationSQLUtil.installationSearchSQL(s, InstallationTypeUtil.INDUSTRIAL_SITE)))
      ).flatten
      // Each of the four activity codes gets its own activites join for its label. Internal
      // references come from contributor links whose period covers now, a null start or end
      // counting as open, joined with commas per installation. A site with several current links
      // therefore still gives one row.
      val tables = SqlPart("""from aep_installations i
                inner join inst_sites_indus si on (i.codeinstallation = si.codeinstallation)
                left join activites act1 on (act1.code = si.codeactivite)
                left join activites act2 on (act2.code = si.codeactivite2)
                left join activites act3 on (act3.code = si.codeactivite3)
                left join activites act4 on (act4.code = si.codeactivite4)
                left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
                    from lien_installations_intervenants
                        where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                       group by codeinstallation) lienInstInt
                    on (lienInstInt.codeinstallation = i.codeinstallation)
                left join communes com on (com.codecommune = i.codecommune)
                WHERE true """)

      // Each activity code is followed by its label, and all four labels share the column name
      // libelle.
      InstallationTableSQL.tableLines("""
                SELECT
                    i.codeinstallation id,
                    i.identifiant code,
                    si.siret,
                    i.nom,
                    i.codecommune townCode,
                    concat(coalesce(com.nom, ''), ' [', com.codecommune, ']') townName,
                    si.effectif,
                    si.trancheeffectif,
                    si.icpe,
                    si.conventionrejet,
                    i.x,
                    i.y,
                    i.typeprojection::integer projection,
                    getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer) projectionLabel,
                    i.jobexecutionid,
                    i.statut status,
                    getSandreLabel('ANALYSES.STATUT', i.statut) statusLabel,
                    si.codeactivite, act1.libelle,
                    si.codeactivite2, act2.libelle,
                    si.codeactivite3, act3.libelle,
                    si.codeactivite4, act4.libelle,
                    lienInstInt.internalRef
             """, Seq(tables), criterias, input.forceLoad, IndustrialSiteTableLine.parser)
    }
  }
}
