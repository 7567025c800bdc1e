/*
 * Holds one survey answer row with every field optional, converting it to JSON through a derived
 * case-class format and reading it from SQL result rows with an Anorm positional parser.
 */
package dao.pgsse.survey.question

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.Format
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

case class QuestionValue(idSurvey: Option[Long],
                         idQuestion: Option[Long],
                         idAnswer: Option[Long],
                         answerDescription: Option[String])

object QuestionValue {

  implicit val format: Format[QuestionValue] = Jsonx.formatCaseClass[QuestionValue]

  // Columns are read by position: idSurvey, idQuestion, idAnswer, answerDescription
  implicit val parser: RowParser[QuestionValue] = (
    get[Option[Long]](1) ~
    get[Option[Long]](2) ~
    get[Option[Long]](3) ~
    get[Option[String]](4)
  ) map {
    // Each column is read as an Option, so a SQL NULL becomes None instead of failing the row.
    case idSurvey ~ idQuestion ~ idAnswer ~ answerDescription =>
      QuestionValue(idSurvey, idQuestion, idAnswer, answerDescription)
  }
}
