/*
 * Holds a tank table query's inputs, a required user plus optional filters, and reads and writes
 * them as JSON through a derived Play Format.
 */
package dao.installationTypes.Tank

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class TankTableInput(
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

object TankTableInput {
  /**
   * Jsonx derives this Format by macro from the constructor fields; being implicit, Play JSON
   * calls find it.
   */
  implicit val format: Format[TankTableInput] = Jsonx.formatCaseClass[TankTableInput]
}
