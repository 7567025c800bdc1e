/*
 * Models one document row linked to an action, with an Anorm row parser and a Play JSON format.
 */
package dao.pgsse.action

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import play.api.libs.json.Format

case class ActionDoc(idDoc: Option[Long],
                     idAction: Option[Long],
                     docName: Option[String],
                     description: Option[String])

object ActionDoc {
  /**
   * Columns are read by position 1 to 4, so the query must select them in field order; SQL NULLs
   * become None.
   */
  implicit val parser: RowParser[ActionDoc] = {
    get[Option[Long]](1) ~
      get[Option[Long]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) map {
      case idDoc ~ idAction ~ docName ~ description =>
        ActionDoc(idDoc, idAction, docName, description)
    }
  }
  /**
   * Derives both JSON reading and writing from the case class fields.
   */
  implicit val accessibilitesWrites: Format[ActionDoc] = Jsonx.formatCaseClass[ActionDoc]
}
