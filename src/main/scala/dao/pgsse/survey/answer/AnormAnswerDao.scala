/*
 * Reads and replaces the answers of one form and their attached documents. It runs on the caller's
 * implicit connection, so every statement shares the caller's transaction.
 */
package dao.pgsse.survey.answer

import java.sql.Connection
import javax.inject.Inject

import anorm._
import play.api.db.Database

class AnormAnswerDao @Inject()(database: Database) extends AnswerDao {

  override def getAnswersWC(idForm: Long)(implicit c: Connection): Seq[AnswerWithLinks] = {
    // Documents are read once for the form and matched in memory by paragraph and question. An
    // answer without documents gets Some of an empty list.
    val docs = SQL"select * from pgsse_reponses_doc where codevisite = $idForm".as(AnswerDoc.parser.*)
    SQL"select * from pgsse_reponses where codevisite = $idForm order by idparagraphe, idquestion"
      .as(AnswerWithLinks.parser.*)
      .map(answer => answer.copy(link_docs =
        Some(docs.filter(doc => doc.idParagraph == answer.idParagraph && doc.idQuestion == answer.idQuestion))))
  }

  override def updateAnswersWC(idForm: Long, links: Seq[AnswerWithLinks])(implicit c: Connection): Int =
    // The sum is evaluated left to right, so both deletes run before any insert; reversed, they
    // would delete the new rows. With no links, only deleted rows are counted.
    SQL"delete from pgsse_reponses where codevisite = $idForm".executeUpdate() +
      SQL"delete from pgsse_reponses_doc where codevisite = $idForm".executeUpdate() +
      links.map { answer =>
        SQL"""insert into pgsse_reponses (
                  idenquete, codevisite, idparagraphe, idquestion, reponseboolean, reponselong, reponsechoixmultiple, reponsetext
              ) values (
                  ${answer.idSurvey}, $idForm, ${answer.idParagraph}, ${answer.idQuestion}, ${answer.answerBool},
                  ${answer.answerLong}, ${answer.answerMultiChoice}, ${answer.answerText}
              )""".executeUpdate() +
          answer.link_docs.getOrElse(Nil).map { doc =>
            SQL"""insert into pgsse_reponses_doc (codevisite, idparagraphe, idquestion, nomdocument, description)
                  values ($idForm, ${answer.idParagraph}, ${answer.idQuestion}, ${doc.docName}, ${doc.description})""".executeUpdate()
          }.sum
      }.sum
}
