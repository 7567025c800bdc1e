/*
 * Declares the data-access contract for actions and their documents; the @ImplementedBy annotation
 * makes Guice inject AnormActionDao by default.
 */
package dao.pgsse.action

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormActionDao])
trait ActionDao {

  def getActions(idDiag: Long): Seq[ActionWithLinks]

  /**
   * The implicit Connection lets callers run several of these reads and updates on one shared JDBC
   * connection.
   */
  def getActionsWC(idDiag: Long)(implicit c: Connection): Seq[ActionWithLinks]

  def getActionDocsWC(idAction: Long)(implicit c: Connection): Seq[ActionDoc]

  def updateActionDocsWC(idAction: Long, docs: Seq[ActionDoc])(implicit c: Connection): Long

  def updateActions(idDiagnostic: Long, deletedActions: Seq[Long],
               addedActions: Seq[ActionWithLinks], updatedActions: Seq[ActionWithLinks],
               user: String): Long

}
