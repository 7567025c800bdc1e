/*
 * A borehole with its aquifer code and its usages, written and read as JSON. Every field except id
 * and usages is optional. arrestDate and serviceDate use the shared datetime format.
 */
package dao.installation.domain.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.installation.domain.BoreholeUsage
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A borehole with the code of its aquifer and its usages, as INSTALLATION_BOREHOLE_ALL_READ sends it.
 */
case class InstallationBoreholesOutput(id: Int,
                                       nature: Option[Int],
                                       superficialWaterIsolation: Option[Boolean],
                                       supIsolationToVerify: Option[Boolean],
                                       nonIsolatedWaterTables: Option[String],
                                       isolatedWaterTables: Option[String],
                                       isolationToVerify: Option[Boolean],
                                       isolationComment: Option[String],
                                       waterTableAccompaniment: Option[Boolean],
                                       watershed: Option[String],
                                       hourWaterFlow: Option[Double],
                                       yearWaterFlow: Option[Double],
                                       cementationTubing: Option[Boolean],
                                       pumpType: Option[Int],
                                       zReferenceMark: Option[Double],
                                       referenceMarkComment: Option[String],
                                       arrestCode: Option[Int],
                                       arrestDate: Option[DateTime],
                                       serviceDate: Option[DateTime],
                                       allowedHourWaterFlow: Option[Double],
                                       allowedYearWaterVolume: Option[Double],
                                       operator: Option[Int],
                                       managementUnit: Option[String],
                                       distributionUnit: Option[String],
                                       fieldMode: Option[Int],
                                       depth: Option[Double],
                                       surfaceGeology: Option[String],
                                       pumpDepth: Option[Double],
                                       aquiferCode: Option[Int],
                                       usages: Seq[BoreholeUsage])

object InstallationBoreholesOutput {
  /**
   * The class has 30 fields, more than the 22 that play-json's functional-builder formats combine,
   * and Jsonx builds the format without that bound. Each Option field may be absent from the JSON,
   * while id and usages must be present.
   */
  implicit val format: Format[InstallationBoreholesOutput] = Jsonx.formatCaseClass[InstallationBoreholesOutput]
}
