/*
 * Carries optional search filters (free text plus collectivity, sector and idUdi identifiers) and
 * a JSON format derived from their fields.
 */
package util

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class SearchParameters(search: Option[String],
                            idCollectivity : Option[Long],
                            idSector: Option[Long],
                            idUdi: Option[Long]
                           )

object SearchParameters {
  /**
   * Declared in the companion, so it is found implicitly wherever Format[SearchParameters] is
   * required.
   */
  implicit val format: Format[SearchParameters] = Jsonx.formatCaseClass[SearchParameters]
}
