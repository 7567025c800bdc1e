/*
 * Holds a survey paragraph's fields plus its optional linked questions, built directly or copied
 * from a Paragraph, with a derived JSON format.
 */
package dao.pgsse.survey.question

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class ParagraphWithLinks(
                               idSurvey: Option[Long],
                               idParagraph: Option[Long],
                               description: Option[String],
                               order: Option[Int],
                               link_questions: Option[Seq[QuestionWithLinks]]
                               ) {
  /**
   * Copies the four paragraph fields unchanged; only link_questions comes from the caller.
   */
  def this(paragraph: Paragraph, link_questions: Option[Seq[QuestionWithLinks]]) = this(
    idSurvey = paragraph.idSurvey,
    idParagraph = paragraph.idParagraph,
    description = paragraph.description,
    order = paragraph.order,
    link_questions = link_questions
  )
}

object ParagraphWithLinks {
  /**
   * Implicit, so play-json resolves it wherever a ParagraphWithLinks is read or written.
   */
  implicit val format: Format[ParagraphWithLinks] = Jsonx.formatCaseClass[ParagraphWithLinks]
}
