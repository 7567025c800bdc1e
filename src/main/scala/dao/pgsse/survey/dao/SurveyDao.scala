package dao.pgsse.survey.dao

import com.google.inject.ImplementedBy
import dao.pgsse.survey.question.ExportParams
import fr.aquasys.daeau.export.ExportedData

/**
 * Guice uses AnormSurveyDao unless another binding overrides it. In that implementation, getSurvey
 * throws when the id matches no row in pgsse_definitions, and getQuestionsExport treats missing id
 * lists as empty.
 */
@ImplementedBy(classOf[AnormSurveyDao])
trait SurveyDao {

	/**
	 * Get sequence of all surveys
	 *
	 * @return sequence of surveys
	 */
	def getAllSurvey(): Seq[Survey]

	/**
	 * Get all informations about survey with chapters, paragraphs, questions, options and records
	 *
	 * @param idSurvey id of the survey
	 * @param stationType the type of the pumping or piezometer
	 * @param installationType the type of pumping installation
	 * @return a survey with all links
	 */
	def getSurvey(idSurvey: Long, stationType: Long, installationType: Option[Long]): SurveyWithLinks

	/**
	 * Return sequence of question with all links for each pgsse
	 *
	 * @param exportParams export parameters
	 * @return sequence of question
	 */
	def getQuestionsExport(exportParams: ExportParams): Seq[Seq[ExportedData]]

	/**
	 * Export all survey questions for chapters, parapgraphs and question
	 *
	 * @param idSurvey survey identifier
	 * @return sequence of columns
	 */
	def getAllQuestions(idSurvey: Long): Seq[Seq[ExportedData]]
}
