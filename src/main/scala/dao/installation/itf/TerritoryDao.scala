/*
 * Declares the territory reads and the JSON shapes of their rows. These are a count of sites per
 * activity, plus export lines for activities and emissions that each render themselves as one
 * compact JSON string. The trait is bound by default to the Anorm class.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormTerritoryDao
import play.api.libs.json.{Json, Writes}

/** Number of industrial sites carrying an activity. */
case class ActivityStat(activityCode: String, label: Option[String], nbSites: Int)

object ActivityStat {
  /**
   * Implicit, so Json.toJson on an ActivityStat or a sequence of them finds it without an explicit
   * argument.
   */
  implicit val writes: Writes[ActivityStat] = Json.writes[ActivityStat]
}

/** Export line: an industrial site and one of its activities. */
case class ActivityExportLine(id: Long, name: Option[String], siret: Option[String], activityCode: String, activityLabel: Option[String]) {
  /**
   * Passes the writes explicitly because it is not implicit. Json.writes leaves out None fields,
   * so ActivityExportLine(1, None, None, "A", None) gives {"id":1,"activityCode":"A"}.
   */
  def toStringLight: String = Json.toJson(this)(ActivityExportLine.writes).toString
}

object ActivityExportLine {
  val writes: Writes[ActivityExportLine] = Json.writes[ActivityExportLine]
}

/** Export line: an emission declared by an establishment. */
case class EmissionExportLine(id: Long, name: Option[String], siret: Option[String], parameterCode: String,
                              parameterLabel: Option[String], emission: Option[Double]) {
  /**
   * Same as the activity line: the writes is passed explicitly, and a None emission or label is
   * omitted from the string.
   */
  def toStringLight: String = Json.toJson(this)(EmissionExportLine.writes).toString
}

object EmissionExportLine {
  val writes: Writes[EmissionExportLine] = Json.writes[EmissionExportLine]
}

@ImplementedBy(classOf[AnormTerritoryDao])
trait TerritoryDao {
  def getTerritoryDiagnosis(): Seq[(Option[String], Int)]
  def getIndustrialSiteActivityStat: Seq[ActivityStat]
  def getTerritorySpecificExportActivities(): Seq[ActivityExportLine]
  def getTerritorySpecificExportPollutantsEmissions(): Seq[EmissionExportLine]
}
