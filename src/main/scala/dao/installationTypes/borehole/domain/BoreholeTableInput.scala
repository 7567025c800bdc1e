/*
 * Holds a user name plus optional search, filter and preview options, and converts them to and
 * from JSON through a Play Format derived by Jsonx.
 */
package dao.installationTypes.borehole.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

object BoreholeTableInput {
  /**
   * Placing the implicit in the companion puts it in implicit scope, so Play JSON reads and writes
   * find it without an import.
   */
  implicit val format: Format[BoreholeTableInput] = Jsonx.formatCaseClass[BoreholeTableInput]
}

case class BoreholeTableInput(
  user: String,
  forceLoad: Option[Boolean],
  previewSize: Option[Int],
  searchValue: Option[String],
  city: Option[String],
  dataOrigin: Option[Int],
  status: Option[Int],
  withoutCode: Option[Boolean],
  usage: Option[Int],
  filterIds: Option[Seq[Int]],
  referentIds: Option[Seq[Int]],
  operatorIds: Option[Seq[Int]]
)
