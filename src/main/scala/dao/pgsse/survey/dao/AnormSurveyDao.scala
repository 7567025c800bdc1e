package dao.pgsse.survey.dao

import javax.inject.{Inject, Singleton}

import anorm._
import dao.pgsse.campaign.CampaignDao
import dao.pgsse.diagnostic.DiagnosticDao
import dao.pgsse.form.FormDao
import dao.pgsse.survey.question.{ExportParams, ExportQuestion, QuestionDao}
import fr.aquasys.daeau.export.ExportedData
import play.api.db.Database

/**
 * Implementation of the Survey DAO.
 */
@Singleton
class AnormSurveyDao @Inject()(database: Database, questionDao: QuestionDao,
                               formDao: FormDao, campaignDao: CampaignDao, diagnosticDao: DiagnosticDao)
		extends SurveyDao {

	/**
	 * @inheritdoc
	 */
	override def getAllSurvey(): Seq[Survey] = database.withConnection { implicit c =>
		SQL"select * from pgsse_definitions".as(Survey.parser.*)
	}

	/**
	 * @inheritdoc
	 */
	override def getSurvey(idSurvey: Long, stationType: Long, installationType: Option[Long]): SurveyWithLinks =
		database.withTransaction { implicit c =>
			// `single` throws if no survey has this id. `limit 1` keeps only the first match.
			val survey = SQL"Select * from pgsse_definitions where idenquete = $idSurvey limit 1"
					.as(Survey.parser.single)
			new SurveyWithLinks(survey, Some(questionDao.getParagraphs(idSurvey, stationType, installationType)))
		}

	/**
	 * @inheritdoc
	 */
	override def getQuestionsExport(exportParams: ExportParams): Seq[Seq[ExportedData]] = {
		// Absent id lists are passed as Nil. Rows come out as diagnostics, then campaigns, then
		// forms.
		val diags = diagnosticDao.getQuestionsExport(exportParams.idSurvey, exportParams.idsDiagnostic.getOrElse(Nil))
		val camps = campaignDao.getQuestionsExport(exportParams.idSurvey, exportParams.idsCampaign.getOrElse(Nil))
		val forms = formDao.getQuestionsExportWithIds(exportParams.idSurvey, exportParams.idsForm.getOrElse(Nil))
		(diags ++ camps ++ forms).map(ExportQuestion.toExportedData)
	}

	/**
	 * @inheritdoc
	 */
	override def getAllQuestions(idSurvey: Long): Seq[Seq[ExportedData]] = database.withConnection { implicit c =>
		// The null columns fill the positions that have no survey-level value, keeping the row
		// shape ExportQuestion.parser reads. The left join keeps questions whose paragraph has no
		// row, leaving its description null. Rows are ordered by paragraph, then question. They
		// are converted with toExportedDataWithoutStation, not toExportedData.
		SQL"""
                select
                    pq.idenquete,
                    null,
                    null,
                    null,
                    null,
                    pq.idparagraphe,
                    pp.description,
                    pq.idquestion,
                    pq.description,
                    null,
                    null,
                    null,
                    null,
                    pq.champsandre
                    from pgsse_questions pq
                        left join pgsse_paragraphes pp on pp.idparagraphe = pq.idparagraphe and pp.idenquete = $idSurvey
                        where pq.idenquete = $idSurvey order by pq.idparagraphe, pq.idquestion
            """.as(ExportQuestion.parser.*).map(ExportQuestion.toExportedDataWithoutStation)
	}
}
