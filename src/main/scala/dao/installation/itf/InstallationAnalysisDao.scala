/*
 * Declares the analysis reads and writes of installations; Guice's ImplementedBy binds the trait
 * to the Anorm implementation unless a module binds another. The pair orders differ: get answers
 * the Int first and the analyses second, while getByType answers the analyses first and the Int
 * second.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormInstallationAnalysisDao
import dao.installation.domain._
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormInstallationAnalysisDao])
trait InstallationAnalysisDao {
  def get(params: InstallationAnalysisCriterias): (Int, Seq[InstallationAnalysis])
  def getByCriterias(installationAnalysisCriterias: InstallationAnalysisCriterias): Seq[InstallationAnalysis]
  def getLastMeasures(ids: Seq[Long], maxDate: Option[DateTime]): Seq[InstallationAnalysis]
  def getByType(criterias: InstallationsAnalysisCriterias): (Seq[InstallationAnalysis], Int)
  def getByIds(ids: Seq[Long]): Seq[InstallationAnalysis]
  def create(installationAnalysis: Seq[InstallationAnalysis]): Int
  def getAllConventionsAnalysis: Seq[InstallationConventionsAnalysis]
  def getInstallationAnalysisStats(idInstallation: Long): Seq[InstallationAnalysisStats]
  def getInstallationAnalysisParameters(idInstallations: Seq[Long]): Seq[String]
}
