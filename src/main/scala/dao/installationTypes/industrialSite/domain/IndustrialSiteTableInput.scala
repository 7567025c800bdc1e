/*
 * Carries the parameters of an industrial-site table request: a required user plus optional
 * filters, preview size and reload flag, readable and writable as JSON.
 */
package dao.installationTypes.industrialSite.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class IndustrialSiteTableInput(
  user: String,
  forceLoad: Option[Boolean],
  previewSize: Option[Int],
  searchValue: Option[String],
  city: Option[String],
  activity: Option[String],
  status: Option[Int],
  ICPE: Option[Boolean],
  dischargeAgreement: Option[Boolean],
  filterIds: Option[Seq[Int]]
)

object IndustrialSiteTableInput {
  /**
   * The Jsonx macro derives both reading and writing for every field, taking key names from the
   * imported encoder.
   */
  implicit val format: Format[IndustrialSiteTableInput] = Jsonx.formatCaseClass[IndustrialSiteTableInput]
}
