package dao.installationTypes.industrialSite.itf

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.installationTypes.industrialSite.domain.{IndustrialSiteTableInput, IndustrialSiteTableLine}
import fr.aquasys.utils.InstallationTypeUtil
import play.api.db.Database
import util.{InstallationSQLUtil, SieauFilteredTableLine}

class AnormIndustrialSiteTableDao @Inject()(implicit database: Database) extends IndustrialSiteTableDao {

  override def getIndustrialSitesTable(input: IndustrialSiteTableInput, allowedStations: Seq[Int] = Seq(), habilitations: String = ""):
  (Seq[IndustrialSiteTableLine], Int) = {

    database.withConnection { implicit c =>
      val criterias = Seq(
        input.city.map(_ => " and i.codecommune = {city}"),
        input.activity.map(_ => " and {activity} in (si.codeactivite, si.codeactivite2, si.codeactivite3, si.codeactivite4)"),
        input.status.map(s => if(s == -1) " and i.statut is null" else " and i.statut = {status}"),
        input.ICPE.map(_ => " and si.icpe = {icpe}"),
        input.dischargeAgreement.map(_ => " and si.conventionrejet = {dischargeAgreement}"),
        SieauFilteredTableLine.getCodeInstallationFilter(input.filterIds, allowedStations, habilitations),
        input.searchValue.map(s => InstallationSQLUtil.installationSearchSQL(s, InstallationTypeUtil.INDUSTRIAL_SITE))
      ).flatten.mkString("")
      val params = Seq[Option[NamedParameter]](
        input.city.map(v => ("city" -> v): NamedParameter),
        input.activity.map(v => ("activity" -> v): NamedParameter),
        input.status.map(v => ("status" -> v): NamedParameter),
        input.ICPE.map(v => ("icpe" -> v): NamedParameter),
        input.dischargeAgreement.map(v => ("dischargeAgreement" -> v): NamedParameter)
      ).flatten
      val forceLoad = input.forceLoad match {
        case Some(true) =>  ""
        case _ => "limit 5000"
      }
      val tables =
        """from aep_installations i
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
                WHERE true """

      val results = SQL(s"""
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
                    $tables
                    $criterias
                    order by i.codeinstallation
                    $forceLoad
             """).on(params: _*).as(IndustrialSiteTableLine.parser.*)

      val nbElements = SQL(s"SELECT count(*) $tables $criterias").on(params: _*).as(scalar[Int].single)
      (results, nbElements)
    }
  }
}
