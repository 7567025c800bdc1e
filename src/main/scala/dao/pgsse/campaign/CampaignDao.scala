/*
 * Declares the data access for campaigns: creating, listing, reading, updating and deleting
 * campaigns, creating station forms, and exporting survey questions for a set of campaigns. Guice
 * injects AnormCampaignDao when no other binding is given.
 */
package dao.pgsse.campaign

import java.sql.Connection
import com.google.inject.ImplementedBy
import util.SearchParameters
import dao.pgsse.survey.question.ExportQuestion

@ImplementedBy(classOf[AnormCampaignDao])
trait CampaignDao {
  def createCampaign(user: String, idDiagnostic: Long): Int
  def getPhase1InProgress(user: String, params: SearchParameters): Seq[CampaignWithStats]
  def getCampaign(idCampaign: Long): CampaignWithLinks
  def updateCampaign(user: String, campaign: CampaignWithLinks): Int
  def deleteCampaign(idCampaign: Long): Int

  def createCampaignForm(user: String, idCampaign: Long, stationType: Long, idStation: Long): Int
  /**
   * Takes the caller's implicit Connection instead of opening its own, so it can run within the
   * caller's open connection or transaction.
   */
  def getDiagnosticCampaignWithStatsWC(idDiagnostic: Long)(implicit c: Connection): Seq[CampaignWithStats]

  def getQuestionsExport(idSurvey: Long, idsCampaign: Seq[Long]): Seq[ExportQuestion]
}
