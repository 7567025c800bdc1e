// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.territory.{Activity, EmissionByActivity, ParameterEmission}
import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
import javax.inject.Inject
import play.api.db.Database

/** The territory seen through its establishments (inst_sites_indus), their activities and their declared emissions (inst_emissions). */
@ImplementedBy(classOf[AnormInstallationTerritoryDao])
trait InstallationTerritoryDao {
  def getTerritoryActivities: Seq[Activity]
  def getTerritoryPollutants: Seq[ParameterEmission]
  def getTerritoryPollutantsEmissions: Seq[ParameterEmission]
  def getEmissionsByActivity(parameterCode: String, activityCode: String): Seq[EmissionByActivity]
  def getEmissionsDeclarations(codeInstallation: Long): Seq[EmissionByActivity]
  def getEstablishmentWithDischarges: Seq[IndustrialSite]
}

class AnormInstallationTerritoryDao @Inject()(database: Database) extends InstallationTerritoryDao {
  private val emissions =
    """select e.codeinstallation, i.nom, si.codeactivite, e.codeparametre, e.emission from inst_emissions e
       left join aep_installations i on i.codeinstallation = e.codeinstallation
       left join inst_sites_indus si on si.codeinstallation = e.codeinstallation"""

  /** The activities at least one establishment carries. */
  override def getTerritoryActivities: Seq[Activity] = database.withConnection { implicit c =>
    SQL"""select distinct a.code, a.libelle from activites a inner join inst_sites_indus si
          on a.code in (si.codeactivite, si.codeactivite2, si.codeactivite3, si.codeactivite4) order by a.code""".as(Activity.parser.*)
  }

  override def getTerritoryPollutants: Seq[ParameterEmission] = database.withConnection { implicit c =>
    SQL"""select distinct e.codeparametre, p.nom, null::double precision from inst_emissions e
          left join analyses_parametres p on p.code = e.codeparametre order by e.codeparametre""".as(ParameterEmission.parser.*)
  }

  override def getTerritoryPollutantsEmissions: Seq[ParameterEmission] = database.withConnection { implicit c =>
    SQL"""select e.codeparametre, p.nom, sum(e.emission) from inst_emissions e left join analyses_parametres p on p.code = e.codeparametre
          group by e.codeparametre, p.nom order by e.codeparametre""".as(ParameterEmission.parser.*)
  }

  /** The emissions of a parameter by the establishments that carry the activity (in any of their four). */
  override def getEmissionsByActivity(parameterCode: String, activityCode: String): Seq[EmissionByActivity] = database.withConnection { implicit c =>
    SQL(emissions + """ where e.codeparametre = {parameterCode}
          and {activityCode} in (si.codeactivite, si.codeactivite2, si.codeactivite3, si.codeactivite4) order by e.codeinstallation""")
      .on("parameterCode" -> parameterCode, "activityCode" -> activityCode).as(EmissionByActivity.parser.*)
  }

  override def getEmissionsDeclarations(codeInstallation: Long): Seq[EmissionByActivity] = database.withConnection { implicit c =>
    SQL(emissions + " where e.codeinstallation = {id} order by e.codeparametre").on("id" -> codeInstallation).as(EmissionByActivity.parser.*)
  }

  /** The establishments that declared at least one emission. */
  override def getEstablishmentWithDischarges: Seq[IndustrialSite] = database.withConnection { implicit c =>
    SQL"""select * from inst_sites_indus si where exists (select 1 from inst_emissions e where e.codeinstallation = si.codeinstallation)
          order by si.codeinstallation""".as(IndustrialSite.parser.*)
  }
}
