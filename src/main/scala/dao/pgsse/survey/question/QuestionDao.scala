/*
 * Declares lookups for survey paragraphs, questions and question values, each running on a
 * connection that the caller supplies and manages.
 */
package dao.pgsse.survey.question

import java.sql.Connection

import com.google.inject.ImplementedBy

/**
 * Guice uses AnormQuestionDao unless a module binds another implementation.
 */
@ImplementedBy(classOf[AnormQuestionDao])
trait QuestionDao {

  def getParagraphs(idSurvey: Long, stationType: Long, installationType: Option[Long])(implicit c: Connection): Seq[ParagraphWithLinks]
  def getQuestions(idSurvey: Long, idParagraph: Long, stationType: Long, installationType: Option[Long])(implicit c: Connection): Seq[QuestionWithLinks]
  def getQuestionValues(idSurvey: Long, idQuestion: Long)(implicit c: Connection): Seq[QuestionValue]
}
