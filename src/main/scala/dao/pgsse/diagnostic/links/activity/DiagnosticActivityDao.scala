/*
 * Declares reading and replacing a diagnostic's activities, each as a self-contained call and as a
 * WC variant on the caller's Connection; Guice defaults to AnormDiagnosticActivity.
 */
package dao.pgsse.diagnostic.links.activity

import java.sql.Connection
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormDiagnosticActivity])
trait DiagnosticActivityDao {
  def getActivities(idDiagnostic: Long): Seq[DiagnosticActivity]
  def getActivitiesWC(idDiagnostic: Long)(implicit c: Connection): Seq[DiagnosticActivity]
  def updateActivities(user: String, idDiagnostic: Long, activities: Seq[DiagnosticActivity]): Int
  def updateActivitiesWC(user: String, idDiagnostic: Long, activities: Seq[DiagnosticActivity])(implicit c: Connection): Int
}
