/*
 * Holds the parameters of a flow obstruction table request, with a Play JSON format so it can be
 * read from and written to JSON.
 */
package dao.installationTypes.flowObstruction.model

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Format

/**
 * Only user is required, and every other field is an Option, so a request can leave out any filter
 * or setting.
 */
case class FlowObstructionTableInput(
                              user: String,
                              forceLoad: Option[Boolean],
                              previewSize: Option[Int],
                              searchValue: Option[String],
                              installationType: Option[Int],
                              city: Option[String],
                              dataOrigin: Option[Int],
                              status: Option[Int],
                              withoutCode: Option[Boolean],
                              filterIds: Option[Seq[Int]]
                            )

object FlowObstructionTableInput {
  /**
   * Format derived by Jsonx from the case class fields, giving both the Reads and the Writes for
   * the ten fields.
   */
  implicit val format: Format[FlowObstructionTableInput] = Jsonx.formatCaseClass[FlowObstructionTableInput]
}
