/*
 * Territory-wide statistics and exports over industrial sites. It gives the STEP diagnosis for all
 * towns, the number of sites per activity, and two export lists: site activities and site
 * pollutant emissions. The activity queries share siteActivities, which joins each site to the
 * activities named in any of its four activity columns.
 */
package dao.installation.anorms

import anorm.SqlParser.get
import anorm._
import dao.installation.itf.{ActivityExportLine, ActivityStat, EmissionExportLine, TerritoryDao}
import javax.inject.Inject
import play.api.db.Database

class AnormTerritoryDao @Inject()(database: Database) extends TerritoryDao {
  /**
   * A site matches an activity when any of its four activity columns holds that code, giving one
   * row per matched activity.
   */
  private val siteActivities =
    """from inst_sites_indus si inner join activites a on a.code in (si.codeactivite, si.codeactivite2, si.codeactivite3, si.codeactivite4)"""

  /** Number of STEP by reject type over the whole territory. */
  override def getTerritoryDiagnosis(): Seq[(Option[String], Int)] = database.withConnection { implicit c =>
    AnormSTEPTerritoryDao.getDiagnosis(None)
  }

  override def getIndustrialSiteActivityStat: Seq[ActivityStat] = database.withConnection { implicit c =>
    // count(distinct) counts a site once per activity. A site with two different activities counts
    // under both.
    SQL(s"select a.code, a.libelle, count(distinct si.codeinstallation)::integer $siteActivities group by a.code, a.libelle order by a.code")
      .as((get[String](1) ~ get[Option[String]](2) ~ get[Int](3)).map { case code ~ label ~ nb => ActivityStat(code, label, nb) }.*)
  }

  override def getTerritorySpecificExportActivities(): Seq[ActivityExportLine] = database.withConnection { implicit c =>
    // Rows are ordered by site, then activity code. The installation join is a left join, so a
    // site with no installation row gets a None name.
    SQL(s"""select si.codeinstallation, i.nom, si.siret, a.code, a.libelle $siteActivities
            left join aep_installations i on i.codeinstallation = si.codeinstallation order by si.codeinstallation, a.code""")
      .as((get[Long](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[String](4) ~ get[Option[String]](5)).map {
        case id ~ name ~ siret ~ code ~ label => ActivityExportLine(id, name, siret, code, label)
      }.*)
  }

  override def getTerritorySpecificExportPollutantsEmissions(): Seq[EmissionExportLine] = database.withConnection { implicit c =>
    // Gives one row per row of inst_emissions, ordered by installation then parameter. The site,
    // installation and parameter details come from left joins and may be None.
    SQL"""select e.codeinstallation, i.nom, si.siret, e.codeparametre, p.nom, e.emission from inst_emissions e
          left join aep_installations i on i.codeinstallation = e.codeinstallation
          left join inst_sites_indus si on si.codeinstallation = e.codeinstallation
          left join analyses_parametres p on p.code = e.codeparametre order by e.codeinstallation, e.codeparametre"""
      .as((get[Long](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[String](4) ~ get[Option[String]](5) ~
        get[Option[Double]](6)).map {
        case id ~ name ~ siret ~ code ~ label ~ emission => EmissionExportLine(id, name, siret, code, label, emission)
      }.*)
  }
}
