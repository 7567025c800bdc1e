package dao.pgsse.diagnostic

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.{get, scalar}
import anorm._
import dao.pgsse.campaign.CampaignDao
import dao.pgsse.diagnostic.links.activity.DiagnosticActivityDao
import dao.pgsse.diagnostic.links.document.DiagnosticDocDao
import dao.pgsse.form.{FormDao, FormWithLinks, FormWithStats}
import dao.pgsse.survey.question.ExportQuestion
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import org.joda.time.DateTime
import play.api.db.Database
import util.{PgsseUtil, SearchParameters}

class AnormDiagnosticDao @Inject() (implicit database: Database, formDao: FormDao, campaignDao: CampaignDao,
	diagnosticDocDao: DiagnosticDocDao, diagnosticActivityDao: DiagnosticActivityDao,
	sieauParametersDao: SieauParametersDao) extends DiagnosticDao {

	/**
	  * Create an empty diagnostics with a new ID
	  * @param user username of the current user
	  * @param idSurvey id of the survey
	  * @param idCollectivity id of the attached collectivity
	  * @param idSector id of the sector
	  * @param idUdi id of the UDI
	  * @return id of the newly created diagnostic
	  */
	override def createDiagnostic(user: String, idSurvey: Long, idCollectivity: Long, idSector: Option[Long],
		                     idUdi: Option[Long]): Int = database.withTransaction { implicit c =>

		// On an empty table coalesce turns the null max into 0, so the first diagnostic gets id 1;
		// ids are computed here, not by the insert. The lock, held until the transaction ends, keeps
		// another transaction from reading the same max.
		SQL"lock table pgsse_diagnotics in exclusive mode".execute()
		val maxId: Int = SQL"select coalesce(max(idDiagnostic),0) + 1 from pgsse_diagnotics".as(scalar[Int].single)
		val date = DateTime.now().toDate

		SQL"""
                insert into pgsse_diagnotics (
                    idDiagnostic, idEnquete, codeintervenant, codeSecteur, codeinstallation,
                    statut, datemaj, loginmaj
                ) values (
                    $maxId,
                    $idSurvey,
                    $idCollectivity,
                    $idSector,
                    $idUdi,
                    1,
                    $date,
                    $user
                )
            """.executeUpdate()

		// Returns the new id, not the row count of the insert.
		maxId
	}

	/**
	  * Get diagnostic with links from its ID
	  * @param idDiagnostic id of the diagnostic
	  * @return the diagnostic requested
	  */
	override def getDiagnostic(idDiagnostic: Long): DiagnosticWithLinks = {

		database.withTransaction { implicit c =>
			// single throws when the id matches no row or more than one.
			val diag = SQL"select * from pgsse_diagnotics where idDiagnostic=$idDiagnostic".as(Diagnostic.parser.single)

			new DiagnosticWithLinks(
				diag,
				Some(campaignDao.getDiagnosticCampaignWithStatsWC(idDiagnostic)),
				Some(formDao.getFormWithStatsWC(idDiagnostic)),
				Some(diagnosticDocDao.getDocumentsWC(idDiagnostic)),
				Some(diagnosticActivityDao.getActivitiesWC(idDiagnostic))
			)
		}
	}

	/**
	  * Update forms linked to diagnostic
	  * @param user username of the current user
	  * @param idDiag id of the diagnostic
	  * @param forms list of forms associated to the diagnostic
	  * @param c implicit connection to database
	  * @return number of row affected in database
	  */
	private def updateDiagnosticFormWC(user: String, idDiag: Long,
	                                   forms: Seq[FormWithStats])(implicit c: Connection): Int = {

		// Only forms that already carry an id count as kept; forms without one are treated as new
		// below.
		val ids: Seq[Int] = forms.flatMap { d: FormWithStats => d.idForm.map(_.toInt) }
		// With ids 3 and 7 this yields "and idFormulaire not in (3,7)". With no ids the condition
		// is empty, so every campaign-less form of the diagnostic is deleted.
		val cond = if (ids.nonEmpty) s"and idFormulaire not in (${ids.mkString(",")})" else ""
		// The #$ splice inserts cond as raw SQL text, not a bound value; it holds only integers
		// from toInt. Forms that have a codecampagne are never deleted here.
		SQL"delete from pgsse_formulaires where idDiagnostic = $idDiag and codecampagne is null #$cond".executeUpdate() +
			forms.map {
				// Only id-less forms are created; forms that keep their id are left as stored and
				// add 0 to the count.
				case rad if rad.idForm.isEmpty =>
					formDao.createForm(user, rad)
				case _ => 0
			}.sum
	}

	/**
	  * Update a diagnostic and attached forms
	  * @param user username of the current user
	  * @param diagnostic diagnostic to update
	  * @return number of row affected in database
	  */
	override def updateDiagnostic(user: String, diagnostic: DiagnosticWithLinks): Int = {

		database.withTransaction { implicit c =>

			// The row is deleted and inserted again under the same id, so idDiag must be defined,
			// or get throws. This delete also runs the document and activity updates with empty
			// lists before the links below are written.
			deleteDiagnosticWC(diagnostic.idDiag.get)

			val date = DateTime.now().toDate

			// The returned sum counts this insert and the link updates, not the rows removed by
			// deleteDiagnostic. A link list given as None adds 0 and leaves that link table as it
			// is after the delete.
			SQL"""
                insert into pgsse_diagnotics (
                    idDiagnostic, idEnquete, codeIntervenant, codeSecteur, codeinstallation,
                    statut, commentaire, datemaj, loginmaj
                ) values (
                    ${diagnostic.idDiag},
                    ${diagnostic.idSurvey},
                    ${diagnostic.idContributor},
                    ${diagnostic.idSector},
                    ${diagnostic.idUdi},
                    ${diagnostic.status},
                    ${diagnostic.comment},
                    $date,
                    $user
                )""".executeUpdate() +
				diagnostic.link_forms.map { links => updateDiagnosticFormWC(user, diagnostic.idDiag.get, links) }.getOrElse(0) +
				diagnostic.link_docs.map { links =>
					diagnosticDocDao.updateDocumentsWC(user, diagnostic.idDiag.get, links)
				}.getOrElse(0) +
				diagnostic.link_activities.map { links =>
					diagnosticActivityDao.updateActivitiesWC(user, diagnostic.idDiag.get, links)
				}.getOrElse(0)
		}
	}

	/**
	  * Delete diagnostic and all attached data
	  * @param idDiagnostic id of the diagnostic to delete
	  * @return number of row affected in database
	  */
	override def deleteDiagnostic(idDiagnostic: Long): Int = {
		database.withTransaction { implicit c => deleteDiagnosticWC(idDiagnostic) }
	}

	private def deleteDiagnosticWC(idDiagnostic: Long)(implicit c: Connection): Int = {
		// Documents and activities are rewritten with an empty list and a blank user; forms
		// and dangers are not touched here.
		SQL"delete from pgsse_diagnotics where idDiagnostic=$idDiagnostic".executeUpdate() +
				Seq(
					diagnosticDocDao.updateDocumentsWC("", idDiagnostic, Seq()),
					diagnosticActivityDao.updateActivitiesWC("", idDiagnostic, Seq())
				).sum
	}

	/**
	  * Get "phase 1" data (raw data) for a given user
	  * @param user username of the current user
	  * @param params params to filter the list
	  * @return List of diagnostic with basic statistics
	  */
	override def getPhase1List(user: String, params: SearchParameters): Seq[DiagnosticWithStats] = {

		database.withConnection { implicit c =>

			val cond = PgsseUtil.getConditionsFromParams(params)
			// Each count comes from a subquery grouped per diagnostic, so the joins stay one row
			// per diagnostic, and coalesce gives 0 where nothing is linked. The cross join on
			// utilisateurs plus the login filter returns nothing for an unknown login. Access
			// needs isadmin '1', the user's own contributor, or a habilitation such as
			// INSTALLATION_CONTRIB_42. TRIM strips those characters from both ends, leaving 42,
			// and the cast fails on any remainder that is not an integer.
			SQL"""
                select
                    pdi.idDiagnostic,
                    pdi.codeintervenant,
                    pdi.codeSecteur,
                    pdi.codeinstallation codeUdi,
                    coalesce(c.nbCampagnes, 0) nbCampagnes,
                    coalesce(f.nbForms, 0) nbForms,
                    coalesce(d.nbDocs, 0) documents,
                    coalesce(a.nbActivities, 0) activites
                from pgsse_diagnotics pdi
                    left join (
                        select idDiagnostic, count(*) nbCampagnes from pgsse_campagnes group by idDiagnostic
                    ) c on c.idDiagnostic = pdi.idDiagnostic
                    left join (
                        select idDiagnostic, count(*) nbForms from pgsse_formulaires group by idDiagnostic
                    ) f on f.idDiagnostic = pdi.idDiagnostic
                    left join (
                        select idDiagnostic, count(*) nbDocs from pgsse_documents group by idDiagnostic
                    ) d on d.idDiagnostic = pdi.idDiagnostic
                    left join (
                        select idDiagnostic, count(*) nbActivities from pgsse_activites group by idDiagnostic
                    ) a on a.idDiagnostic = pdi.idDiagnostic
                    left join intervenants i on (i.codeintervenant = pdi.codeintervenant)
                    left join aep_udi au on (au.codeinstallation = pdi.codeinstallation)
                    left join aep_secteurs ase on (ase.identifiant = pdi.codesecteur),
                    utilisateurs u
                where login = $user and (isadmin = '1'or pdi.codeintervenant = u.codeintervenant or pdi.codeintervenant in (
                    select TRIM('INSTALLATION_CONTRIB_' from uh.habilitation)::integer from utilisateurs_habilitations uh where login = $user and habilitation like 'INSTALLATION_CONTRIB_%'
                )) #$cond
            """.as(DiagnosticWithStats.parser.*)
		}
	}

	/**
	  * Get questions for export
	  * @param idSurvey id of the survey
	  * @return list of questions
	  */
	override def getQuestionsExport(idSurvey: Long, idsDiagnostic: Seq[Long]): Seq[ExportQuestion] = {

		database.withConnection { implicit c =>

			val contributorQuestions = {
				// An empty id list would give "in ()", which is invalid SQL, so "false" is used
				// and no rows are returned. The ids are Longs, so the raw splice holds only
				// digits.
				val cond = if(idsDiagnostic.nonEmpty) s"pf.idDiagnostic in (${idsDiagnostic.mkString(",")})" else "false"
				// Only forms of type 8 are passed on, as (code, type) pairs.
				formDao.getQuestionsExport(
					idSurvey,
					SQL"""
                    select pf.code,
                        typestation from pgsse_formulaires pf
                            left join intervenants inte on inte.codeintervenant = pf.code
                                where #$cond and typestation = 8
                """.as((get[Int](1) ~ get[Int](2)).*).map { case a~b => (a,b) }
				)
			}

			val campaignQuestions = {
				val cond = if(idsDiagnostic.nonEmpty) s"pf.idDiagnostic in (${idsDiagnostic.mkString(",")})" else "false"
				campaignDao.getQuestionsExport(
					idSurvey,
					SQL"""
                    select distinct codecampagne from pgsse_formulaires pf where #$cond
                """.as(scalar[Option[Long]].*).flatten
				)
			}

			// Contributor questions come first, then campaign questions.
			contributorQuestions ++ campaignQuestions
		}
	}

	/**
	  * Get "phase 2" data (score and danger level) for a given user
	  * @param user username of the current user
	  * @param params params to filter the list
	  * @return List of diagnostic with danger counts
	  */
	override def getPhase2List(user: String, params: SearchParameters): Seq[DiagnosticWithDangers] = {
		database.withConnection { implicit c =>
			val cond = PgsseUtil.getConditionsFromParams(params)
			// If a parameter is absent, 50 and 100 are used. A danger scores (gravite * frequence)
			// / detectabilite. It is low up to lowThreshold, medium above that up to
			// highThreshold, and high above that. Example: 4 * 5 / 2 = 10, which is low. The
			// residuel column is always 0.
			val lowThreshold = sieauParametersDao.getInt("PGSSE_LOW_DANGER").getOrElse(50)
			val highThreshold = sieauParametersDao.getInt("PGSSE_HIGH_DANGER").getOrElse(100)
			SQL"""
                select
                    pdi.idDiagnostic,
                    pdi.codeintervenant,
                    pdi.codeSecteur,
                    pdi.codeinstallation codeUdi,
                    coalesce(c.nbFaible, 0) faible,
                    coalesce(c.nbMoyen, 0) moyen,
                    coalesce(c.nbFort, 0) fort,
                    0 residuel
                from pgsse_diagnotics pdi
                    left join (
                        select
                            idDiagnostic,
                            count(case when (pd.gravite * pd.frequence) / pd.detectabilite <= $lowThreshold then 1 END) nbFaible,
                            count(case when (pd.gravite * pd.frequence) / pd.detectabilite > $lowThreshold and (pd.gravite * pd.frequence) / pd.detectabilite <= $highThreshold  then 1 END) nbMoyen,
                            count(case when (pd.gravite * pd.frequence) / pd.detectabilite > $highThreshold then 1 END) nbFort
                            from pgsse_dangers pd group by idDiagnostic
                    ) c on c.idDiagnostic = pdi.idDiagnostic
                    left join intervenants i on (i.codeintervenant = pdi.codeintervenant)
                    left join aep_udi au on (au.codeinstallation = pdi.codeinstallation)
                    left join aep_secteurs ase on (ase.identifiant = pdi.codesecteur),
                    utilisateurs u
                where login = $user and (isadmin = '1'or pdi.codeintervenant = u.codeintervenant or pdi.codeintervenant in (
                    select TRIM('INSTALLATION_CONTRIB_' from uh.habilitation)::integer from utilisateurs_habilitations uh where login = $user and habilitation like 'INSTALLATION_CONTRIB_%'
                )) #$cond
            """.as(DiagnosticWithDangers.parser.*)
		}
	}

	/**
	  * Get all RADs linked to a diagnostic
	  * @param idDiag id of the diagnostic
	  * @return get linked forms
	  */
	override def getDiagnosticForms(idDiag: Long): Seq[FormWithLinks] = {
		database.withTransaction { implicit c =>
			// Each form is loaded by its own formDao.getForm call.
			val idForms = SQL"select idformulaire from pgsse_formulaires where iddiagnostic = $idDiag".as(SqlParser.scalar[Int].*)
			idForms.map { idForm => formDao.getForm(idForm) }
		}
	}

	/**
	  * Get list of objects (campaigns and contributors) attached to a diagnostic
	  * @param idDiagnostic id of the diagnostic
	  * @return list of elements (id + type id)
	  */
	override def getDiagnosticElements(idDiagnostic: Long): Seq[(Int, Int)] = {
		database.withConnection { implicit c =>
			// Type 7 marks campaign sites and type 8 marks contributor forms. union drops
			// duplicate pairs.
			SQL"""
            select codesite, 7 from pgsse_campagnes_sites where iddiagnostic = $idDiagnostic
            union
            select code, 8 from pgsse_formulaires where typeStation = 8 and iddiagnostic = $idDiagnostic
        """.as((get[Int](1) ~ get[Int](2)).*).map { case a~b => (a, b) }
		}
	}

	/**
	  * Get dashboard statistics for phase 2
	  * @param user username of the current user
	  * @param params list of search parameters
	  * @return tuple with number of low / medium / high dangers
	  */
	override def getPhase2Dashboard(user:String, params: SearchParameters): (Int, Int, Int) = {
		database.withTransaction { implicit c =>

			val cond = PgsseUtil.getConditionsFromParams(params)
			val lowThreshold = sieauParametersDao.getInt("PGSSE_LOW_DANGER").getOrElse(50)
			val highThreshold = sieauParametersDao.getInt("PGSSE_HIGH_DANGER").getOrElse(100)
			val res: Seq[(Int, Int, Int)] = SQL"""
                select
                    count(case when (pd.gravite * pd.frequence) / pd.detectabilite <= $lowThreshold then 1 END) nbFaible,
                    count(case when (pd.gravite * pd.frequence) / pd.detectabilite > $lowThreshold and (pd.gravite * pd.frequence) / pd.detectabilite <= $highThreshold  then 1 END) nbMoyen,
                    count(case when (pd.gravite * pd.frequence) / pd.detectabilite > $highThreshold then 1 END) nbFort
                    from pgsse_dangers pd
                        inner join pgsse_diagnotics pdi on (pd.iddiagnostic = pdi.idDiagnostic)
                        left join intervenants i on (i.codeintervenant = pdi.codeintervenant)
                        left join aep_udi au on (au.codeinstallation = pdi.codeinstallation)
                        left join aep_secteurs ase on (ase.identifiant = pdi.codesecteur),
                        utilisateurs u
                        where login = $user and (isadmin = '1'or pdi.codeintervenant = u.codeintervenant or pdi.codeintervenant in (
                            select TRIM('INSTALLATION_CONTRIB_' from uh.habilitation)::integer from utilisateurs_habilitations uh where login = $user and habilitation like 'INSTALLATION_CONTRIB_%'
                        )) #$cond
            """.as((get[Int](1) ~ get[Int](2) ~ get[Int](3)).*).map { case a~b~n => (a, b, n) }

			// An aggregate with no group by always yields one row, all zeros when nothing matches,
			// so head does not fail on an empty result.
			res.head
		}
	}

	/**
	  * Get breadcrumb data from its ID
	  * @param idDiagnostic id of the diagnostic
	  * @return data to display
	  */
	def getBreadcrumbData(idDiagnostic: Int): Seq[Int] = {

		database.withConnection { implicit c =>

			// Yields four counts: elements (campaign sites plus type-8 forms), dangers, actions,
			// then a constant 0. union all keeps equal counts as separate rows, where union would
			// merge them.
			SQL"""
                select ((select count(*) from pgsse_campagnes_sites where iddiagnostic = $idDiagnostic) +
                    (select count(*) from pgsse_formulaires where typestation = 8 and iddiagnostic = $idDiagnostic))
                union all
                select count(*) from pgsse_dangers where iddiagnostic = $idDiagnostic
                union all
                select count(*) from pgsse_actions where iddiagnostic = $idDiagnostic
                union all
                select 0 -- todo phase 4
               """.as(scalar[Int].*)
		}
	}


	/**
	  * Get phase 3 dashboard data
	  * @param user username of the current user
	  * @param params list of filter parameters
	  * @return list of diagnostics with actions data
	  */
	override def getPhase3List(user: String, params: SearchParameters): Seq[DiagnosticWithActions] = {
		database.withTransaction { implicit c =>

			val cond = PgsseUtil.getConditionsFromParams(params)

			val diagnostics = SQL"""
                select pdi.* from pgsse_diagnotics pdi
                    left join intervenants i on (i.codeintervenant = pdi.codeintervenant)
                    left join aep_udi au on (au.codeinstallation = pdi.codeinstallation)
                    left join aep_secteurs ase on (ase.identifiant = pdi.codesecteur),
                    utilisateurs u
                where login = $user and (isadmin = '1'or pdi.codeintervenant = u.codeintervenant or pdi.codeintervenant in (
                    select TRIM('INSTALLATION_CONTRIB_' from uh.habilitation)::integer from utilisateurs_habilitations uh where login = $user and habilitation like 'INSTALLATION_CONTRIB_%'
                )) #$cond
            """.as(Diagnostic.parser.*)

			// These per-year, per-diagnostic counts cover all actions. Only the diagnostics list
			// above is filtered by user and params.
			val creationStat: Seq[(Int, Int, Int)] =
				SQL"select EXTRACT(YEAR FROM datecreation)::integer annee, idDiagnostic, count(*) from pgsse_actions where datecreation is not null group by annee, idDiagnostic"
					.as((get[Int](1) ~ get[Int](2) ~ get[Int](3)).*).map { case a~b~n => (a, b, n) }

			val updateStat: Seq[(Int, Int, Int)] =
				SQL"select EXTRACT(YEAR FROM datemaj)::integer annee, idDiagnostic, count(*) from pgsse_actions where datemaj is not null group by annee, idDiagnostic"
					.as((get[Int](1) ~ get[Int](2) ~ get[Int](3)).*).map { case a~b~n => (a, b, n) }

			val endStat: Seq[(Int, Int, Int)] =
				SQL"select EXTRACT(YEAR FROM datecorrection)::integer annee, idDiagnostic, count(*) from pgsse_actions where datecorrection is not null group by annee, idDiagnostic"
					.as((get[Int](1) ~ get[Int](2) ~ get[Int](3)).*).map { case a~b~n => (a, b, n) }

			val currentYear: Int = DateTime.now().year().get()
			// The current year is always included, so each visible diagnostic gets at least one
			// row even with no dated actions. distinct stops a year from repeating when it appears
			// in several stats.
			val years: Seq[Int] = (currentYear +: (creationStat ++ updateStat ++ endStat).map { cs => cs._1}).distinct

			// The result is every year crossed with every diagnostic. A count is None when no
			// action matched that year and diagnostic. idDiag.get throws for a diagnostic without
			// an id.
			for {
				year <- years
				diagnostic <- diagnostics
			} yield {
				new DiagnosticWithActions(
					diagnostic, year,
					creationStat.find(cs => cs._1 == year && cs._2 == diagnostic.idDiag.get).map(_._3),
					updateStat.find(us => us._1 == year && us._2 == diagnostic.idDiag.get).map(_._3),
					endStat.find(es => es._1 == year && es._2 == diagnostic.idDiag.get).map(_._3)
				)
			}
		}

	}
}
