package dao.installation.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import dao.installation.AnormSTEPTerritoryDao
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{Json, Writes}

/** Number of industrial sites carrying an activity. */
case class ActivityStat(activityCode: String, label: Option[String], nbSites: Int)

object ActivityStat {
  implicit val writes: Writes[ActivityStat] = Json.writes[ActivityStat]
}

/** Export line: an industrial site and one of its activities. */
case class ActivityExportLine(id: Long, name: Option[String], siret: Option[String], activityCode: String, activityLabel: Option[String]) {
  def toStringLight: String = Json.toJson(this)(ActivityExportLine.writes).toString
}

object ActivityExportLine {
  val writes: Writes[ActivityExportLine] = Json.writes[ActivityExportLine]
}

/** Export line: an emission declared by an establishment. */
case class EmissionExportLine(id: Long, name: Option[String], siret: Option[String], parameterCode: String,
                              parameterLabel: Option[String], emission: Option[Double]) {
  def toStringLight: String = Json.toJson(this)(EmissionExportLine.writes).toString
}

object EmissionExportLine {
  val writes: Writes[EmissionExportLine] = Json.writes[EmissionExportLine]
}

@ImplementedBy(classOf[AnormTerritoryDao])
trait TerritoryDao {
  def getTerritoryDiagnosis(): Seq[(Option[String], Int)]
  def getIndustrialSiteActivityStat: Seq[ActivityStat]
  def getTerritorySpecifiExportActivities(): Seq[ActivityExportLine]
  def getTerritorySpecificExportPollutantsEmissions(): Seq[EmissionExportLine]
}

class AnormTerritoryDao @Inject()(database: Database) extends TerritoryDao {
  private val siteActivities =
    """from inst_sites_indus si inner join activites a on a.code in (si.codeactivite, si.codeactivite2, si.codeactivite3, si.codeactivite4)"""

  /** Number of STEP by reject type over the whole territory. */
  override def getTerritoryDiagnosis(): Seq[(Option[String], Int)] = database.withConnection { implicit c =>
    AnormSTEPTerritoryDao.getDiagnosis(None)
  }

  override def getIndustrialSiteActivityStat: Seq[ActivityStat] = database.withConnection { implicit c =>
    SQL(s"select a.code, a.libelle, count(distinct si.codeinstallation)::integer $siteActivities group by a.code, a.libelle order by a.code")
      .as((get[String](1) ~ get[Option[String]](2) ~ get[Int](3)).map { case code ~ label ~ nb => ActivityStat(code, label, nb) }.*)
  }

  override def getTerritorySpecifiExportActivities(): Seq[ActivityExportLine] = database.withConnection { implicit c =>
    SQL(s"""select si.codeinstallation, i.nom, si.siret, a.code, a.libelle $siteActivities
            left join aep_installations i on i.codeinstallation = si.codeinstallation order by si.codeinstallation, a.code""")
      .as((get[Long](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[String](4) ~ get[Option[String]](5)).map {
        case id ~ name ~ siret ~ code ~ label => ActivityExportLine(id, name, siret, code, label)
      }.*)
  }

  override def getTerritorySpecificExportPollutantsEmissions(): Seq[EmissionExportLine] = database.withConnection { implicit c =>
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
