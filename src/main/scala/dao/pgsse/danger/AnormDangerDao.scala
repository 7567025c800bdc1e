/*
 * Reads and writes the danger rows of one diagnostic in the pgsse_dangers table through Anorm on a
 * Play Database. getDangers borrows a pooled connection and hands it to getDangersWC, which
 * callers that already hold a connection can use directly. updateDangers applies deletions, then
 * updates, then inserts inside a single transaction, and stamps each touched row with the current
 * time and the given user.
 */
package dao.pgsse.danger

import anorm._
import anorm.SqlParser._

import javax.inject.Inject
import java.sql.Connection

import org.joda.time.DateTime

import play.api.db.Database

/**
 * The Database is taken implicitly, and each public method opens its own connection or transaction
 * from it.
 */
class AnormDangerDao @Inject()(implicit database: Database) extends DangerDao {
  /**
   * The connection is borrowed only for the duration of the block and passed on explicitly.
   */
  override def getDangers(idDiag: Long): Seq[Danger] = database.withConnection { getDangersWC(idDiag)(_) }

  /**
   * Runs on the caller's connection, so it sees uncommitted changes made earlier in that caller's
   * transaction.
   */
  override def getDangersWC(idDiag: Long)(implicit c: Connection): Seq[Danger] = {
    // The interpolated id is sent as a bound parameter. A diagnostic with no dangers yields an
    // empty Seq.
    SQL"SELECT * FROM pgsse_dangers WHERE idDiagnostic=$idDiag".as(Danger.parser.*)
  }

  /**
   * Deletions and updates are counted but their sums are discarded, so they do not affect the
   * returned Int.
   */
  override def updateDangers(user: String, idDiagnostic:Long, deletedDangers:Seq[Long], addedDangers:Seq[Danger], updatedDangers:Seq[Danger]):Int = {
    // Commits only if the whole block finishes; any exception rolls back the deletes, updates and
    // inserts together.
    database.withTransaction { implicit c =>
      // suppression des dangers supprimés
      deletedDangers.map { idDanger =>
        // Because idDiagnostic is also matched, an id belonging to another diagnostic deletes
        // nothing and adds 0 to the sum.
        SQL"delete from pgsse_dangers where idDiagnostic = $idDiagnostic and iddanger = $idDanger".executeUpdate()
      }.sum

      // mise à jour des dangers existants
      updatedDangers.map { danger =>
        // Rows are matched on idDanger alone. Only the update columns datemaj and loginmaj are
        // written; the creation columns keep their values.
        SQL"""
                    update pgsse_dangers set
                        structure = ${danger.idStructure},
                        typeFamille = ${danger.familyType},
                        etape = ${danger.step},
                        typeDanger = ${danger.dangerType},
                        categories = ${danger.categories},
                        typestation = ${danger.siteType},
                        codeElement = ${danger.siteCode},
                        groupeDanger = ${danger.dangerGroup},
                        precision = ${danger.precision},
                        frequence = ${danger.frequency},
                        gravite = ${danger.severity},
                        groupeRisque = ${danger.groupRisk},
                        miseEnOeuvre = ${danger.implementation},
                        mesureSurPlace = ${danger.onSiteMeasure},
                        moyenSuivi = ${danger.followMeans},
                        freqSurveillance = ${danger.monitoringFrequency},
                        intervenantSurveillance = ${danger.monitoringContributor},
                        actionCorrective = ${danger.correctionAction},
                        detectabilite = ${danger.detectability},
                        synthese = ${danger.synthesis},
                        datemaj = ${DateTime.now.toDate},
                        loginmaj = $user
                    where idDanger = ${danger.idDanger}
                """.executeUpdate()
      }.sum

      // ajouts des nouveaux dangers (seul ce nombre est renvoyé)
      addedDangers.map { danger =>
        // Re-read for every row so the previous insert in this transaction is counted: with max
        // 41, two new dangers get 42 then 43. An empty table starts at 1. The lock, held until the
        // transaction ends, keeps another transaction from reading the same max.
        SQL"lock table pgsse_dangers in exclusive mode".execute()
        // coalesce guarantees exactly one row, which single requires.
        val maxId = SQL"select coalesce(max(idDanger),0) + 1 from pgsse_dangers".as(scalar[Long].single)
        // The new id comes from maxId, so any idDanger carried by the incoming Danger is ignored.
        // The row's creation columns receive the current time and user.
        SQL"""
                    insert into pgsse_dangers (
                        idDanger, idDiagnostic, structure, typeFamille, etape, typeDanger, categories, typestation, codeElement,
                        groupeDanger, precision, frequence, gravite, groupeRisque, miseEnOeuvre, mesureSurPlace, moyenSuivi,
                        freqSurveillance, intervenantSurveillance, actionCorrective, detectabilite, synthese, datecreation, logincreation
                    ) values (
                        ${maxId},
                        ${idDiagnostic},
                        ${danger.idStructure},
                        ${danger.familyType},
                        ${danger.step},
                        ${danger.dangerType},
                        ${danger.categories},
                        ${danger.siteType},
                        ${danger.siteCode},
                        ${danger.dangerGroup},
                        ${danger.precision},
                        ${danger.frequency},
                        ${danger.severity},
                        ${danger.groupRisk},
                        ${danger.implementation},
                        ${danger.onSiteMeasure},
                        ${danger.followMeans},
                        ${danger.monitoringFrequency},
                        ${danger.monitoringContributor},
                        ${danger.correctionAction},
                        ${danger.detectability},
                        ${danger.synthesis},
                        ${DateTime.now.toDate},
                        $user
                    )""".executeUpdate()
      }.sum
    }
  }
}
