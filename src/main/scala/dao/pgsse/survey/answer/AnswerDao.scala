package dao.pgsse.survey.answer

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormAnswerDao])
trait AnswerDao {
  /**
   * Runs on the caller's connection, like the other WC methods.
   */
  def getAnswersWC(idForm: Long)(implicit c: Connection): Seq[AnswerWithLinks]

  /**
   * Replaces every answer and answer document of the form; returns deleted plus inserted rows.
   */
  def updateAnswersWC(idForm: Long, links: Seq[AnswerWithLinks])(implicit c: Connection): Int
}
