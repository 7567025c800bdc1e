/*
 * Contract for form persistence, bound by default to AnormFormDao. It covers reading, updating,
 * creating and deleting forms, and listing a diagnostic's forms with statistics on a caller's
 * connection. It also builds question export rows, selected either by form ids or by integer
 * pairs.
 */
package dao.pgsse.form

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.pgsse.survey.question.ExportQuestion

@ImplementedBy(classOf[AnormFormDao])
trait FormDao {

	def getForm(idForm: Long): FormWithLinks

	def updateForm(user: String, form: FormWithLinks): Int

	def deleteForm(idForm: Long): Int

	def getFormWithStatsWC(idDiagnostic: Long)(implicit c: Connection): Seq[FormWithStats]

	def createForm(user: String, form: FormWithStats): Int

	def getQuestionsExportWithIds(idSurvey: Long, idsForm: Seq[Long]): Seq[ExportQuestion]

	def getQuestionsExport(idSurvey: Long, stations: Seq[(Int, Int)]): Seq[ExportQuestion]

}
