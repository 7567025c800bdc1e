/*
 * Holds three optional alert-filter settings, with a Play JSON format so the record can be read
 * and written as JSON.
 */
package dao.installationTypes.flowObstruction.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class AlertFilter(
      filter: Option[Int],
      alertLimit: Option[Int],
      displayByDefault: Option[Boolean]
)

object AlertFilter {
      /**
       * Derives reading and writing together; the generated format maps each Option field to a
       * value or None.
       */
      implicit val format: Format[AlertFilter] = Jsonx.formatCaseClass[AlertFilter]
}
