/*
 * Stores a diagnostic's activities in pgsse_activites with Anorm SQL over the injected Play
 * Database. Each public method without the WC suffix gets a connection from the pool and delegates
 * to its WC counterpart, which runs on the caller's implicit Connection.
 */
package dao.pgsse.diagnostic.links.activity

import java.sql.Connection
import anorm.SqlStringInterpolation
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class AnormDiagnosticActivity @Inject()(implicit database: Database) extends DiagnosticActivityDao {
  import DiagnosticActivity.parser

  override def getActivities(idDiagnostic: Long): Seq[DiagnosticActivity] = database.withConnection(getActivitiesWC(idDiagnostic)(_))

  override def getActivitiesWC(idDiagnostic: Long)(implicit c: Connection): Seq[DiagnosticActivity] =
    // The parser's * form accepts zero or more rows, so a diagnostic with no activities gives an
    // empty Seq.
    SQL"SELECT * FROM pgsse_activites WHERE idDiagnostic = $idDiagnostic".as(parser.*)

  /**
   * withTransaction makes the delete and all inserts commit together; if any statement throws, the
   * delete is rolled back too.
   */
  override def updateActivities(user: String, idDiagnostic: Long, activities: Seq[DiagnosticActivity]): Int = database.withTransaction(updateActivitiesWC(user, idDiagnostic, activities)(_))

  override def updateActivitiesWC(user: String, idDiagnostic: Long, activities: Seq[DiagnosticActivity])(implicit c: Connection): Int = {
    // Replaces the whole set. The result is rows deleted plus rows inserted, so 3 old rows and 2
    // new activities give 5; an empty list only clears the rows.
    SQL"DELETE FROM pgsse_activites WHERE idDiagnostic = $idDiagnostic".executeUpdate() +
      activities.map {
        activity =>
          SQL"""INSERT INTO pgsse_activites (idDiagnostic, category, lexique, autreNomDocument, regie,
                      delegation, datemaj, loginmaj, commentaire
                    ) VALUES (
                    $idDiagnostic,
                    ${activity.category},
                    ${activity.lexId},
                    ${activity.otherActivityName},
                    ${activity.regie},
                    ${activity.delegation},
                    ${DateTime.now().toDate},
                    $user,
                    ${activity.comment}
                )""".executeUpdate()
      }.sum
  }
}
