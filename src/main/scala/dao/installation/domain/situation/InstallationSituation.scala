package dao.installation.domain.situation

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** A last measure of a station linked to an installation. */
case class InstallationMeasure(stationId: Long, stationType: String, typeCode: Int, measureDate: DateTime, value: Float)

object InstallationMeasure {
  implicit val format: Format[InstallationMeasure] = Json.format[InstallationMeasure]
}

/** The threshold level reached by an installation (id -1 to check, 1 monitoring, 2 vigilance, 3 crisis). */
case class InstallationThreshold(id: Int, name: String, dataType: Int, value: Option[Double], isActive: Option[String],
                                 color: Option[String], alertLimit: Option[Int], unit: Option[String])

object InstallationThreshold {
  implicit val format: Format[InstallationThreshold] = Json.format[InstallationThreshold]
}

case class InstallationSituation(id: Int, lastMeasure: Option[InstallationMeasure], threshold: InstallationThreshold)

object InstallationSituation {
  implicit val format: Format[InstallationSituation] = Json.format[InstallationSituation]
}
