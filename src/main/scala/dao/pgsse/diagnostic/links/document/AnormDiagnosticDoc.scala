/*
 * Reads and replaces the documents attached to one diagnostic in the pgsse_documents table through
 * Anorm. Each operation comes in two forms. The WC form runs on a connection the caller already
 * holds. The other form opens a connection from the injected Database and delegates to it. The
 * update wrapper uses a transaction, so if any insert throws, the preceding delete is rolled back
 * too.
 */
package dao.pgsse.diagnostic.links.document

import java.sql.Connection

import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class AnormDiagnosticDoc @Inject()(implicit database: Database) extends DiagnosticDocDao {

	override def getDocuments(idDiagnostic: Long): Seq[DiagnosticDoc] = database.withConnection { implicit c =>
		getDocumentsWC(idDiagnostic)
	}

	override def getDocumentsWC(idDiagnostic: Long)(implicit c: Connection): Seq[DiagnosticDoc] = {
		SQL"SELECT * FROM pgsse_documents WHERE idDiagnostic = $idDiagnostic".as(DiagnosticDoc.parser.*)
	}

	override def updateDocuments(user: String, idDiagnostic: Long, documents: Seq[DiagnosticDoc]): Int = database.withTransaction { implicit c =>
		updateDocumentsWC(user, idDiagnostic, documents)
	}

	/**
	 * Replacement deletes every existing row, then inserts one per document and stamps each with
	 * the current time and the user. The result adds deleted and inserted counts: three old rows
	 * replaced by two documents returns 5, and an empty list only deletes.
	 */
	override def updateDocumentsWC(user: String, idDiagnostic: Long, documents: Seq[DiagnosticDoc])(implicit c: Connection): Int = {
		SQL"DELETE FROM pgsse_documents WHERE idDiagnostic = $idDiagnostic".executeUpdate() +
		documents.map({ document =>
			SQL"""INSERT INTO pgsse_documents (idDiagnostic, lexique, autreNomDocument, existant,
                      datedocument, pertinence, datemaj, loginmaj, commentaire)
                VALUES (
                    $idDiagnostic,
                    ${document.lexId},
                    ${document.otherDocName},
                    ${document.existing},
                    ${document.date.map(_.toDate)},
                    ${document.relevance},
                    ${DateTime.now().toDate},
                    $user,
                    ${document.comment}
                )""".executeUpdate()
		}).sum
	}
}
