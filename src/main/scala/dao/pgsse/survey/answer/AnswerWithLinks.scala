/*
 * Maps one row of survey answers to AnswerWithLinks and gives it a JSON format. The row parser
 * reads eight columns and never fills link_docs, so a value straight from the parser has no
 * documents until a caller attaches them.
 */
package dao.pgsse.survey.answer

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * One answer of a form (pgsse_reponses, idForm is its codevisite) with its documents. An answer
 * without idQuestion is set on the paragraph: answerBool true marks the paragraph not relevant.
 */
case class AnswerWithLinks(idSurvey: Option[Long] = None,
                           idForm: Option[Long] = None,
                           idParagraph: Option[Long] = None,
                           idQuestion: Option[Long] = None,
                           answerBool: Option[Boolean] = None,
                           answerLong: Option[Long] = None,
                           answerMultiChoice: Option[String] = None,
                           answerText: Option[String] = None,
                           link_docs: Option[Seq[AnswerDoc]] = None)

object AnswerWithLinks {
  /**
   * JSON keys are the case class field names, such as idForm and link_docs, not the column names
   * the parser reads.
   */
  implicit val format: Format[AnswerWithLinks] = Jsonx.formatCaseClass[AnswerWithLinks]

  /**
   * Each column is read as an Option, so a SQL NULL becomes None instead of failing the row; the
   * columns are looked up by name, so their order in the SELECT does not matter.
   */
  val parser: RowParser[AnswerWithLinks] = {
    get[Option[Long]]("idenquete") ~
      get[Option[Long]]("codevisite") ~
      get[Option[Long]]("idparagraphe") ~
      get[Option[Long]]("idquestion") ~
      get[Option[Boolean]]("reponseboolean") ~
      get[Option[Long]]("reponselong") ~
      get[Option[String]]("reponsechoixmultiple") ~
      get[Option[String]]("reponsetext") map {
      // The binders must follow the order of the ~ chain above: idenquete and codevisite are both
      // Option[Long], so swapping two binders would still compile and silently swap the values.
      case idSurvey ~ idForm ~ idParagraph ~ idQuestion ~ answerBool ~ answerLong ~ answerMultiChoice ~ answerText =>
        AnswerWithLinks(idSurvey, idForm, idParagraph, idQuestion, answerBool, answerLong, answerMultiChoice, answerText)
    }
  }
}
