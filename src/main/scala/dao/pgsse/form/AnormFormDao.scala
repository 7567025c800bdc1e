/*
 * Stores and reads survey forms in PostgreSQL through Anorm, handing answer rows to AnswerDao.
 * Public methods each open their own transaction or connection from the injected Database, while
 * the WC methods take an implicit Connection so they run inside the caller's transaction. Updating
 * a form deletes its row, inserts it again and then replaces its answers; deleting a form also
 * clears danger, answer and event rows keyed by the same id. Export runs one query per (code,
 * station type) pair, picking installation or intervenant columns by station type.
 */
package dao.pgsse.form

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.pgsse.danger.DangerDao
import dao.pgsse.survey.answer.AnswerDao
import dao.pgsse.survey.question.ExportQuestion
import org.joda.time.DateTime
import play.api.db.Database

class AnormFormDao @Inject()(database: Database, answerDao: AnswerDao, dangerDao: DangerDao) extends FormDao {
  /**
   * The form lookup uses single, so a missing id throws and aborts the transaction, while the
   * survey id may be absent and becomes None. Answers are read on the same connection c.
   */
  override def getForm(idForm: Long): FormWithLinks = database.withTransaction { implicit c =>
    val form: Form =
      SQL"""select * from pgsse_formulaires where idFormulaire = $idForm""".as(Form.parser.single)
    val idSurvey: Option[Long] =
      SQL"""select idEnquete from pgsse_diagnotics where idDiagnostic = ${form.idDiag}""".as(scalar[Long].singleOpt)
    // form.idForm.get throws if the parsed row carries no id.
    new FormWithLinks(form, idSurvey, Some(answerDao.getAnswersWC(form.idForm.get)))
  }

  // Ecriture
  override def updateForm(user: String, form: FormWithLinks): Int = database.withTransaction { implicit c =>
    // The delete comes first so the insert under the same id does not collide; both run in one
    // transaction, so a failing insert also undoes the delete. The result is the inserted row
    // count plus the answer count, e.g. 1 + 5 = 6, or 1 + 0 when link_answers is None; deleted
    // rows are not counted.
    deleteFormWC(form.idForm.get)
    // datemaj is set to the current time and loginmaj to the user argument, not taken from the
    // form.
    SQL"""INSERT INTO pgsse_formulaires (
                  idFormulaire, idDiagnostic, typeStation, code, codecampagne,
                  dateFormulaire, loginTechnicien, autreTechnicien, participants, commentaire,
                  statut, datemaj, loginmaj, codeEvenement
                ) VALUES (
                 ${form.idForm},
                 ${form.idDiag},
                 ${form.stationType},
                 ${form.code},
                 ${form.idCampaign},
                 ${form.formDate.map(_.toDate)},
                 ${form.technicianLogin},
                 ${form.otherTechnicians},
                 ${form.participants},
                 ${form.comments},
                 ${form.formStatus},
                 ${DateTime.now.toDate},
                 $user,
                 ${form.eventCode}
                 )""".executeUpdate() + form.link_answers
      .map(links => answerDao.updateAnswersWC(idForm = form.idForm.get, links = links))
      .getOrElse(0)
  }

  /**
   * Uses the caller's connection so it joins that transaction; returns the rows removed, 0 when
   * the id is absent.
   */
  private def deleteFormWC(idForm: Long)(implicit c: Connection) =
    SQL"""delete from pgsse_formulaires where idFormulaire = $idForm""".executeUpdate()

  override def deleteForm(idForm: Long): Int = database.withTransaction { implicit c =>
    // The station type is read before anything is deleted, because the event delete below depends
    // on it; single throws when the form is missing, so nothing is removed.
    val stationType = SQL"""select typeStation from pgsse_formulaires where idFormulaire = $idForm""".as(scalar[Long].single)
    // The result sums rows removed from every table, e.g. 1 form + 3 dangers + 0 danger docs + 1
    // event (type 7 only) + 10 answers + 0 answer docs = 15.
    deleteFormWC(idForm) +
      SQL"""delete from pgsse_dangers where codevisite = $idForm""".executeUpdate() +
      SQL"""delete from pgsse_dangers_doc where codevisite = $idForm""".executeUpdate() +
      (if(stationType == 7) SQL"""delete from evenements_installations where codeinstallation = $idForm and codecampagne=1""".executeUpdate() else 0 ) +
      SQL"""delete from pgsse_reponses where codevisite = $idForm""".executeUpdate() +
      SQL"""delete from pgsse_reponses_doc where codevisite = $idForm""".executeUpdate()
  }

  override def createForm(user: String, form: FormWithStats): Int = database.withTransaction { implicit c =>
    // The next id is the current maximum plus 1, so an empty table starts at 1. New forms start
    // with status 1. The lock lets one form creation read the maximum at a time.
    SQL"select pg_advisory_xact_lock(hashtext('pgsse_formulaires'))".execute()
    val maxId = SQL"""select coalesce(max(idFormulaire),0) + 1 from pgsse_formulaires""".as(scalar[Int].single)
    // Only these columns are set; the result is the insert count.
    SQL"""insert into pgsse_formulaires(
                 idFormulaire, idDiagnostic, code, typeStation, loginmaj, datemaj, statut
               ) values (
                $maxId,
                ${form.idDiag},
                ${form.code},
                ${form.stationType},
                $user,
                ${DateTime.now.toDate},
                1
            )""".executeUpdate()
  }

  override def getFormWithStatsWC(idDiagnostic: Long)(implicit c: Connection): Seq[FormWithStats] = {
    // Every survey id of the diagnostic is collected, possibly none, and passed to the restriction
    // count below.
    val idSurvey = SQL"""select idEnquete from pgsse_diagnotics where idDiagnostic = $idDiagnostic""".as(scalar[Long].*)
    // nbRepondu counts answers that have a question id; nbTotal is the restricted question count
    // for the form's station type minus answers with reponseboolean true and no question id, e.g.
    // 20 - 3 = 17. Both default to 0 through coalesce. Only forms with no codecampagne are
    // returned, and ordrepassage is always null here.
    SQL"""
            select
                idDiagnostic,
                idFormulaire,
                code,
                pf.typeStation,
                pf.statut,
                dateFormulaire,
                loginTechnicien,
                coalesce(r.nbRepondu, 0) nbRepondu,
                coalesce(q.nbTotal, 0) - coalesce(r2.nbnonpertinent, 0) nbTotal,
                null ordrepassage
                from pgsse_formulaires pf
                    left join aep_installations i on i.codeinstallation = code
                    left join (
                        select codevisite, count(*) nbRepondu from pgsse_reponses where idquestion is not null group by codevisite
                    ) r on r.codevisite = idFormulaire
                    left join (
                        select codevisite, count(*) nbNonPertinent from pgsse_reponses pr
                            left join pgsse_questions pq on pq.idparagraphe = pr.idparagraphe
                                where reponseboolean is true and pr.idquestion is null group by codevisite
                    ) r2 on r2.codevisite = idFormulaire
                    left join (
                        select idenquete, typeStation, count(*) nbTotal
                            from pgsse_questions_restrictions where idenquete = $idSurvey
                                group by idenquete, typeStation
                    ) q on (q.typeStation = pf.typeStation)
            where pf.idDiagnostic = ${idDiagnostic} and pf.codecampagne is null""".as(FormWithStats.parser.*)
  }

  override def getQuestionsExportWithIds(idSurvey: Long, idsForm: Seq[Long]): Seq[ExportQuestion] = {
    // Columns 1 and 2 are read by position as Ints; flatten turns each row into a (code,
    // typestation) tuple.
    val parser = get[Int](1) ~ get[Int](2)
    database.withConnection { implicit c =>
      val stations =
        // An empty id list skips the query, since IN () is not valid SQL; the export is then
        // empty.
        if (idsForm.nonEmpty) {
          // The ids are spliced into the SQL text through #$ rather than bound as parameters.
          val ids = idsForm.mkString(",")
          SQL"""
                        Select code, typestation from pgsse_formulaires where idformulaire in (#$ids)
                    """.as(parser.*).map(flatten)
        } else Seq()
      // getQuestionsExport opens its own transaction from database rather than using this
      // connection.
      getQuestionsExport(idSurvey, stations)
    }
  }

  override def getQuestionsExport(idSurvey: Long, stations: Seq[(Int, Int)]): Seq[ExportQuestion] = database.withTransaction { implicit c =>
    // Rows for each station are appended in the order of the stations argument.
    stations.flatMap { case (idStation, stationType) =>
      // For type 7 the identity columns come from the installation alias i and its commune; for
      // every other type they come from the intervenant alias inte.
      val identifier = if (stationType == 7) "i.identifiant" else "inte.siret"
      val name = if (stationType == 7) "i.nom" else "inte.nom"
      val communeName = if (stationType == 7) "comInst.nom" else "comInt.nom"
      val communeCode = if (stationType == 7) "i.codecommune" else "inte.codecommune"
      // Only type 7 also matches restrictions on the installation's type.
      val paragraphRestrictionCond = if (stationType == 7) "and ppr.typeInstallation = i.typeinstallation" else ""
      val questionRestrictionCond = if (stationType == 7) "and pqr.typeInstallation = i.typeinstallation" else ""
      // The inner joins keep only paragraphs and questions enabled for this station type; answers
      // and lexicon labels are left-joined, so unanswered questions still appear with null answer
      // fields. Rows are sorted by paragraph, then question.
      SQL"""
                        select
                            pq.idenquete,
                            #$identifier,
                            #$name,
                            #$communeName,
                            #$communeCode,
                            pq.idparagraphe,
                            pp.description,
                            pq.idquestion,
                            pq.description,
                            pr.reponseboolean,
                            lex.libelle,
                            pr.reponsechoixmultiple,
                            pr.reponsetext,
                            pq.champsandre
                            from pgsse_questions pq
                                left join aep_installations i on i.codeinstallation = $idStation
                                left join pgsse_paragraphes pp on pp.idparagraphe = pq.idparagraphe and pp.idenquete = $idSurvey
                                left join pgsse_formulaires pf on pf.code = $idStation and pf.typestation = $stationType
                                inner join pgsse_paragraphes_restrictions ppr on (pp.idparagraphe = ppr.idparagraphe and ppr.typestation = $stationType #$paragraphRestrictionCond)
                                inner join pgsse_questions_restrictions pqr on (pq.idquestion = pqr.idquestion and pqr.typestation = $stationType #$questionRestrictionCond)
                                left join pgsse_reponses pr on pr.idquestion = pq.idquestion and pr.idenquete = $idSurvey and pf.idformulaire  = pr.codevisite
                                left join intervenants inte on inte.codeintervenant = $idStation
                                left join codes_sandre lex on lex.champ = pq.champsandre and lex.code = pr.reponselong
                                left join communes comInst on comInst.codecommune = i.codecommune
                                left join communes comInt on comInt.codecommune = inte.codecommune
                                    where pq.idenquete = $idSurvey order by idparagraphe, idquestion
                    """.as(ExportQuestion.parser.*)
    }
  }

}
