/*
 * Declares the data-access contract for diagnostics: creating, fetching, updating and deleting
 * one, listing them per phase with search parameters, and reading their forms, elements, export
 * questions and breadcrumb data. Callers use only this trait, so an alternative implementation
 * must honour every signature.
 */
package dao.pgsse.diagnostic

import com.google.inject.ImplementedBy
import util.SearchParameters
import dao.pgsse.survey.question.ExportQuestion
import dao.pgsse.form.FormWithLinks

/**
 * Guice injects AnormDiagnosticDao for this trait unless a module binds another implementation.
 */
@ImplementedBy(classOf[AnormDiagnosticDao])
trait DiagnosticDao {
  /**
   * Sector and UDI ids are optional, while survey and collectivity ids are required.
   */
  def createDiagnostic(user: String, idSurvey: Long, idCollectivity: Long, idSector: Option[Long], idUdi: Option[Long]): Int
  def getPhase1List(user: String, params: SearchParameters): Seq[DiagnosticWithStats]
  def getDiagnostic(idDiagnostic: Long): DiagnosticWithLinks
  def updateDiagnostic(user: String, diagnostic: DiagnosticWithLinks): Int
  def deleteDiagnostic(idDiagnostic: Long): Int
  def getQuestionsExport(idSurvey: Long, idsDiagnostic: Seq[Long]): Seq[ExportQuestion]
  def getPhase2List(user: String, params: SearchParameters): Seq[DiagnosticWithDangers]
  def getDiagnosticForms(idDiag: Long) : Seq[FormWithLinks]
  def getDiagnosticElements(idDiagnostic: Long): Seq[(Int, Int)]
  def getPhase2Dashboard(user: String, params: SearchParameters): (Int, Int, Int)
  /**
   * Takes an Int id, unlike the Long ids used by the other methods.
   */
  def getBreadcrumbData(idDiagnostic: Int): Seq[Int]
  def getPhase3List(user: String, params: SearchParameters): Seq[DiagnosticWithActions]
}
