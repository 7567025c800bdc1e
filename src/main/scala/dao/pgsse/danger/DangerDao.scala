/*
 * Declares reading a diagnostic's dangers and applying deletions, additions and updates to them in
 * one call, with AnormDangerDao as the default Guice binding.
 */
package dao.pgsse.danger

import java.sql.Connection
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormDangerDao])
trait DangerDao {
  def getDangers(idDiag: Long) : Seq[Danger]
  def getDangersWC(idDiag: Long)(implicit c: Connection) : Seq[Danger]
  def updateDangers(user: String, idDiagnostic: Long, deletedDangers: Seq[Long], addedDangers: Seq[Danger], updatedDangers: Seq[Danger]): Int
}
