/*
 * Maps pgsse_reponses_doc rows to AnswerDoc with a row parser and gives the class a JSON format.
 * Every field is optional, so a null column becomes None.
 */
package dao.pgsse.survey.answer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * A document attached to one answer of a form (pgsse_reponses_doc), keyed like the answer by form,
 * paragraph and question.
 */
case class AnswerDoc(idForm: Option[Long] = None,
                     idParagraph: Option[Long] = None,
                     idQuestion: Option[Long] = None,
                     docName: Option[String] = None,
                     description: Option[String] = None)

object AnswerDoc {
  implicit val format: Format[AnswerDoc] = Jsonx.formatCaseClass[AnswerDoc]

  /**
   * Column names differ from field names: codevisite fills idForm and nomdocument fills docName.
   * Columns are read by name, so their order in a select * does not matter.
   */
  val parser: RowParser[AnswerDoc] = {
    get[Option[Long]]("codevisite") ~
      get[Option[Long]]("idparagraphe") ~
      get[Option[Long]]("idquestion") ~
      get[Option[String]]("nomdocument") ~
      get[Option[String]]("description") map {
      case idForm ~ idParagraph ~ idQuestion ~ docName ~ description =>
        AnswerDoc(idForm, idParagraph, idQuestion, docName, description)
    }
  }
}
