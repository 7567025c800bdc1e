/*
 * Bundles a survey question's fields with an optional list of QuestionValue entries so they read
 * and write as one JSON object; the secondary constructor copies a Question, and the companion's
 * derived Format serializes the result.
 */
package dao.pgsse.survey.question

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import ai.x.play.json.NameEncoder
import play.api.libs.json._

case class QuestionWithLinks(idSurvey: Option[Long],
                             idParagraph: Option[Long],
                             idQuestion: Option[Long],
                             description: Option[String],
                             questionType: Option[Long],
                             obligatory: Option[Boolean],
                             order: Option[Int],
                             sandreField: Option[String],
                             inputComment: Option[Boolean],
                             link_questionValues: Option[Seq[QuestionValue]]) {
  /**
   * Copies all nine Question fields in declaration order; the values list is passed in separately.
   */
  def this(question: Question, link_questionValues: Option[Seq[QuestionValue]]) =
    this(
      question.idSurvey, question.idParagraph,
      question.idQuestion,
      question.description,
      question.questionType, question.obligatory,
      question.order,
      question.sandreField,
      question.inputComment,
      link_questionValues
    )
}

object QuestionWithLinks {
  /**
   * JSON keys come from the field names, so renaming a field changes the JSON shape.
   */
  implicit val format: Format[QuestionWithLinks] = Jsonx.formatAuto[QuestionWithLinks]
}
