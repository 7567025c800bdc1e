/*
 * Contract for reading and replacing a diagnostic's documents, bound by default to
 * AnormDiagnosticDoc. The WC variants take the caller's Connection so they can join a wider
 * transaction.
 */
package dao.pgsse.diagnostic.links.document

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormDiagnosticDoc])
trait DiagnosticDocDao {
	def getDocuments(idDiagnostic: Long): Seq[DiagnosticDoc]

	def getDocumentsWC(idDiagnostic: Long)(implicit c: Connection): Seq[DiagnosticDoc]

	def updateDocuments(user: String, idDiagnostic: Long, documents: Seq[DiagnosticDoc]): Int

	def updateDocumentsWC(user: String, idDiagnostic: Long, documents: Seq[DiagnosticDoc])(implicit c: Connection): Int
}
