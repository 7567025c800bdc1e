/*
 * Loads a survey as a nested tree: paragraphs filtered by station type and optional installation
 * type, each with its matching questions, each question with its values. getParagraphs calls
 * getQuestions once per paragraph, which calls getQuestionValues once per question, all on the
 * caller's implicit Connection.
 */
package dao.pgsse.survey.question

import java.sql.Connection

import anorm._
import javax.inject.{Inject, Singleton}

@Singleton
case class AnormQuestionDao @Inject() () extends QuestionDao {
  /**
   * Return full tree of paragraphs, questions and question values
   */
  override def getParagraphs(idSurvey: Long, stationType: Long, installationType: Option[Long])
    (implicit c: Connection): Seq[ParagraphWithLinks] = {
    // With installationType None no filter is added, so paragraphs of every installation type are
    // returned.
    val typeCond = if (installationType.isDefined) s""" and ppr.typeinstallation = ${installationType.get}""" else ""
    // Values written with $ become bound parameters, while #$ splices typeCond into the SQL text
    // as is.
    val paragraphs = SQL"""select * from pgsse_paragraphes pp
            inner join pgsse_paragraphes_restrictions ppr on (pp.idparagraphe = ppr.idparagraphe)
               where pp.idenquete = $idSurvey and ppr.typeStation = $stationType #$typeCond""".as(Paragraph.parser.*)

    // The .get assumes each parsed paragraph has an id; a None would throw NoSuchElementException.
    paragraphs map (paragraph =>
      new ParagraphWithLinks(
        paragraph = paragraph,
        link_questions = Some(getQuestions(idSurvey, paragraph.idParagraph.get,
          stationType, installationType)))
      )
  }

  override def getQuestions(idSurvey: Long, idParagraph: Long, stationType: Long,
    installationType: Option[Long])(implicit c: Connection): Seq[QuestionWithLinks] = {
    val typeCond = if (installationType.isDefined) s""" and pqr.typeinstallation = ${installationType.get}""" else ""
    // Same restriction filter as for paragraphs, narrowed to one paragraph.
    val questions = SQL"""select * from pgsse_questions pq
            inner join pgsse_questions_restrictions pqr on (pq.idquestion = pqr.idquestion)
                where pq.idenquete = $idSurvey and pqr.typeStation = $stationType and pq.idparagraphe = $idParagraph #$typeCond""".as(Question.parser.*)

    questions map (question =>
      new QuestionWithLinks(question = question,
        link_questionValues = Some(getQuestionValues(idSurvey, question.idQuestion.get))
      ))
  }

  override def getQuestionValues(idSurvey: Long, idQuestion: Long)(implicit c: Connection): Seq[QuestionValue] = {
    // Values are matched by survey and question only, without station or installation
    // restrictions.
    SQL"""Select * from pgsse_questions_valeurs where idenquete = $idSurvey and idquestion = $idQuestion""".as(QuestionValue.parser.*)
  }
}
