/*
 * The filters and options of an installation table request, read and written as JSON.
 * getInstallationTable turns each given filter into a criterion, and a None adds nothing.
 */
package dao.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class InstallationTableInput(
                                   user: String,
                                   forceLoad: Option[Boolean] = None,
                                   previewSize: Option[Int] = None,
                                   searchValue: Option[String] = None,
                                   installationType: Option[Int] = None,
                                   city: Option[String] = None,
                                   dataOrigin: Option[Int] = None,
                                   status: Option[Int] = None,
                                   withoutCode: Option[Boolean] = None,
                                   filterIds: Option[Seq[Int]] = None,
                                   referentIds: Option[Seq[Int]] = None,
                                   operatorIds: Option[Seq[Int]] = None
                                 )

object InstallationTableInput {
  /**
   * user is the only required field; each Option field may be missing from the JSON.
   */
  implicit val format: Format[InstallationTableInput] = Jsonx.formatCaseClass[InstallationTableInput]
}
