/*
 * Holds the parameters of a survey export (type, survey id, file name and three optional id lists)
 * and converts them to and from JSON.
 */
package dao.pgsse.survey.question

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ExportParams(
  exportType: String,
  idSurvey: Long,
  fileName: String,
  idsDiagnostic: Option[Seq[Long]] = None,
  idsCampaign: Option[Seq[Long]] = None,
  idsForm: Option[Seq[Long]] = None
)
object ExportParams {
  /**
   * The format is generated from the case class fields, so renaming a field also renames its JSON
   * key.
   */
  implicit val format: Format[ExportParams] = Jsonx.formatCaseClass[ExportParams]
}
