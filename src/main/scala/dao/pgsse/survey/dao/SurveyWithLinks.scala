/*
 * Pairs a survey's fields with an optional list of linked paragraphs, and gives the combined
 * record a JSON format.
 */
package dao.pgsse.survey.dao

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import dao.pgsse.survey.question.ParagraphWithLinks
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class SurveyWithLinks(idSurvey: Option[Long], surveyDate: Option[DateTime], startDate: Option[DateTime],
                           endDate: Option[DateTime], countryCode: Option[Long], updateDate: Option[DateTime],
                           updateLogin: Option[String], description: Option[String], status: Option[Long],
                           link_paragraphs: Option[Seq[ParagraphWithLinks]]) {
  /**
   * Copies each Survey field in order and attaches the given paragraphs; passing None leaves
   * link_paragraphs empty.
   */
  def this(survey: Survey, link_paragraphs: Option[Seq[ParagraphWithLinks]]) {
    this(survey.idSurvey, survey.surveyDate, survey.startDate, survey.endDate, survey.countryCode, survey.updateDate,
      survey.updateLogin, survey.description, survey.status, link_paragraphs)
  }
}

object SurveyWithLinks {
  /**
   * Jsonx derives the format from the case class fields, so implicit formats must be in scope for
   * every field type, including DateTime and ParagraphWithLinks.
   */
  implicit val format: Format[SurveyWithLinks] = Jsonx.formatCaseClass[SurveyWithLinks]
}
