/*
 * Models one survey paragraph row, which is parsed from SQL with Anorm and written to JSON.
 */
package dao.pgsse.survey.question

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import play.api.libs.json._

case class Paragraph(idSurvey: Option[Long], idParagraph: Option[Long], description: Option[String], order: Option[Int])

object Paragraph {
  implicit val format: Format[Paragraph] = Jsonx.formatCaseClass[Paragraph]
  implicit val parser: RowParser[Paragraph] = {
    // Reads columns by position 1 to 4, so a query must select them in field order; SQL nulls
    // become None.
    get[Option[Long]](1) ~
      get[Option[Long]](2) ~
      get[Option[String]](3)~
      get[Option[Int]](4) map {
      case idSurvey ~ idParagraph ~ description ~ order
      =>
        Paragraph(idSurvey, idParagraph, description, order)
    }
  }
}
