/*
 * Holds the inputs of a network table query, where only user is required and every filter is
 * optional, plus the JSON Format that reads and writes it.
 */
package dao.installationTypes.network.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class NetworkTableInput(
    user: String,
    forceLoad: Option[Boolean],
    previewSize: Option[Int],
    searchValue: Option[String],
    installationType: Option[Int],
    city: Option[String],
    dataOrigin: Option[Int],
    status: Option[Int],
    withoutCode: Option[Boolean],
    filterIds: Option[Seq[Int]],
    referentIds: Option[Seq[Int]],
    operatorIds: Option[Seq[Int]]
)

object NetworkTableInput {
  /**
   * Being implicit, Play JSON picks this up wherever NetworkTableInput is read or written; the
   * macro builds it from the case class fields.
   */
  implicit val format: Format[NetworkTableInput] = Jsonx.formatCaseClass[NetworkTableInput]
}
