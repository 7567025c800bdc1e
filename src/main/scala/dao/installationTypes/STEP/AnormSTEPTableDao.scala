/*
 * Builds and runs the STEP installation table query. Optional input fields become SQL filter
 * fragments, which are appended to a shared FROM/JOIN text. That text is run twice on one
 * connection: once for the lines, parsed with STEPTableLine.parser, and once for a count. The
 * joins attach to each installation its current administrator and operator contacts, internal
 * references, parcel, discharge type, basin count, sector and town. The lines and the count are
 * returned together.
 */
package dao.installationTypes.STEP

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.utils.InstallationTypeUtil
import fr.aquasys.utils.StringUtil._
import play.api.db.Database
import util.{InstallationSQLUtil, SieauFilteredTableLine}

/**
 * Each call opens one connection from the injected Play Database.
 */
class AnormSTEPTableDao@Inject()(implicit database: Database) extends  STEPTableDao{

  /**
   * allowedStations and habilitations only feed the installation code filter from
   * SieauFilteredTableLine; the returned pair holds the lines and the matching count.
   */
  override def getSTEPTable(input: STEPTableInput, administratorCode: Option[String] = None, operatorCode : Option[String] = None,
                   allowedStations : Seq[Int], habilitations: String):
  (Seq[STEPTableLine], Int) = {

    database.withConnection { implicit c =>
      // Each Some input yields a fragment starting with " and", and flatten drops the None
      // entries. City has its single quotes doubled. A dataOrigin of 0 selects rows with a job
      // execution id, and any other value selects rows without one. A status of -1 matches a null
      // status. A withoutCode of false or an empty referent or operator id list adds no filter.
      val criterias = Seq(
        input.city.map(city => s" and i.codecommune = '${city.replace("'", "''")}'"),
        input.installationType.map(t => s" and i.typeinstallation = $t"),
        input.dataOrigin.map(o => s" and i.jobexecutionid is ${if(o == 0) "NOT NULL" else "NULL"}"),
        input.withoutCode.map(wc => if(wc) " and i.identifiant IS NULL" else ""),
        input.status.map(s => if(s == -1) " and i.statut is null" else s" and i.statut = $s"),
        SieauFilteredTableLine.getCodeInstallationFilter(input.filterIds, allowedStations, habilitations),
        input.searchValue.map(s => InstallationSQLUtil.installationSearchSQL(s, InstallationTypeUtil.STEP)),
        input.referentIds.map(ids => if(ids.nonEmpty) s" and administrator.administratorId in (${inList(ids)})" else ""),
        input.operatorIds.map(ids => if(ids.nonEmpty) s" and operator.operatorId in (${inList(ids)})" else "")
      ).flatten.mkString("")
      // Only an explicit Some(true) removes the cap; None or Some(false) limits the lines to 5000.
      val limit = input.forceLoad match {
        case Some(true) =>  ""
        case _ => "limit 5000"
      }
      // When absent, the administrator contact type defaults to "0" and the operator type to "4".
      // Both values are bound as query parameters and cast to numeric.
      val adCode = administratorCode.getOrElse("0")
      val opCode = operatorCode.getOrElse("4")
      // The three fragments are spliced in raw with #$, and each of the first two ends where a
      // contact type value is expected. Their order must therefore stay head, administrator code,
      // middle, operator code, tail. A contact link counts only when its start date is null or
      // past and its end date is null or not yet reached.
      val tablesHead =
        """from aep_installations i
                left join aep_installations_types ait on i.typeinstallation = ait.typeinstallation
                left join (select distinct ai.codeinstallation id, i.codeintervenant administratorId, i.nom administratorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                    where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant = """
      val tablesMiddle =
        """
                        and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) administrator
                    on administrator.id = i.codeinstallation
                left join (select distinct ai.codeinstallation id, i.codeintervenant operatorId, i.nom operatorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                    where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant = """
      val tablesTail =
        """
                        and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) operator
                    on operator.id = i.codeinstallation
                left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
                    from lien_installations_intervenants
                        where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                       group by codeinstallation) lienInstInt
                    on (lienInstInt.codeinstallation = i.codeinstallation)
                left join lien_installations_info_geo as geo on (i.codeinstallation = geo.codeinstallation)
                left join inst_step step on (i.codeinstallation = step.codeinstallation)
                left join (
                    select inst_step_bassins.codeinstallation, count(*) nbBassins from inst_step_bassins group by inst_step_bassins.codeinstallation
                ) lienbassins on (i.codeinstallation = lienbassins.codeinstallation)
                left join aep_secteurs sec on (i.idSecteur = sec.identifiant)
                left join communes com on (com.codecommune = i.codecommune)
                WHERE true """

      val results = SQL"""
                SELECT
                    i.codeinstallation id,
                    i.identifiant code,
                    i.typeinstallation installationType,
                    ait.libelle installationTypeLabel,
                    i.nom,
                    i.codecommune townCode,
                    concat(coalesce(com.nom, ''), ' [', com.codecommune, ']') townName,
                    i.x,
                    i.y,
                    i.typeprojection::integer projection,
                    getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer) projectionLabel,
                    i.originedonnees dataOrigin,
                    i.jobexecutionid,
                    i.statut status,
                    getSandreLabel('ANALYSES.STATUT', i.statut) statusLabel,
                    administrator.administratorId,
                    administrator.administratorName,
                    operator.operatorId,
                    operator.operatorName,
                    lienInstInt.internalRef,
                    (geo.parcelle || ' ' || geo.section) as codeparcellaire,
                    step.typerejet,
                    getSandreLabel('INSTALLATIONS.TYPEREJET', step.typerejet::integer) libellerejet,
                    lienbassins.nbBassins,
                    sec.identifiant idsecteur,
                    sec.libelle libellesecteur
                    #$tablesHead${adCode}::numeric#$tablesMiddle${opCode}::numeric#$tablesTail
                    #$criterias
                    #$limit
             """.as(STEPTableLine.parser.*)

      // count(*) returns a single row, so the trailing limit never reduces it: with 7000 matches
      // and no forceLoad, results holds 5000 lines while nbElements is 7000.
      val nbElements =
        SQL"""
                    SELECT
                        count(*)
                        #$tablesHead${adCode}::numeric#$tablesMiddle${opCode}::numeric#$tablesTail
                        #$criterias
                        #$limit
                """.as(scalar[Int].single)
      (results, nbElements)
    }
  }

}
