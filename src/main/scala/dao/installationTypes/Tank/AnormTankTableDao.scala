/*
 * Lists tank installations matching a set of optional filters and returns the matching rows with a
 * count, using a connection from Play's Database. The single public method builds SQL filter
 * fragments from the input and a shared FROM/JOIN clause that attaches the administrator, the
 * operator, the aggregated internal references, and the parcel, reservoir, sector and town data.
 * It then adds an optional row cap. The same clause, filters and cap feed both a SELECT read
 * through TankTableLine.parser and a count(*) query. A private helper quotes the contributor type
 * codes placed inside the join subqueries.
 */
package dao.installationTypes.Tank

import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.{InstallationTypeUtil, StringUtil}
import javax.inject.Inject
import play.api.db.Database
import util.{InstallationSQLUtil, SieauFilteredTableLine}

class AnormTankTableDao @Inject()(implicit database: Database) extends TankTableDao {

	/**
	 * Returns the parsed rows paired with the count. When administratorCode or operatorCode is
	 * None, a fixed default contributor type is used for that join. allowedStations, habilitations
	 * and input.filterIds go only to the installation code filter.
	 */
	override def getTankTable(input: TankTableInput, administratorCode: Option[String] = None, operatorCode: Option[String] = None,
					 allowedStations: Seq[Int] = Seq(), habilitations: String): (Seq[TankTableLine], Int) = {
		database.withConnection { implicit c =>
			// Every fragment starts with " and " so that it can follow the "WHERE true" in the
			// shared clause. A None drops out at flatten, and a false or empty value yields "" and
			// adds nothing. For example, city L'Isle gives " and i.codecommune = 'L''Isle'",
			// status -1 gives "statut is null", and dataOrigin 0 gives "jobexecutionid is NOT
			// NULL" while any other value gives "is NULL".
			val criterias: String = Seq(
				input.city.map(city => " and i.codecommune = '" + city.replace("'", "''") + "'"),
				input.installationType.map(installationType => " and i.typeinstallation = " + installationType),
				input.dataOrigin.map(dataOrigin => " and i.jobexecutionid is " + (if (dataOrigin == 0) "NOT NULL" else "NULL")),
				input.withoutCode.map(withoutCode => if (withoutCode) " and i.identifiant IS NULL" else ""),
				input.status.map(status => if (status == -1) " and i.statut is null" else " and i.statut = " + status),
				SieauFilteredTableLine.getCodeInstallationFilter(input.filterIds, allowedStations, habilitations),
				input.searchValue.map(searchValue => InstallationSQLUtil.installationSearchSQL(searchValue, InstallationTypeUtil.TANK)),
				input.referentIds.map(refIds => if (refIds.nonEmpty) {
					" and administrator.administratorId in (" + StringUtil.inList(refIds) + ")"
				} else ""),
				input.operatorIds.map(opeIds => if (opeIds.nonEmpty) {
					" and operator.operatorId in (" + StringUtil.inList(opeIds) + ")"
				} else "")
			).flatten.mkString("")

			// The 5000-row cap applies unless forceLoad is Some(true), so both None and
			// Some(false) keep it.
			val limit = if (input.forceLoad.contains(true)) "" else "limit 5000"

			// Quand un critère de recherche 'Intervenant' n'est pas renseigné, on y met une valeur par defaut
			val adCode = sqlLiteral(administratorCode.getOrElse("0"))
			val opCode = sqlLiteral(operatorCode.getOrElse("4"))

			// The s-interpolation embeds adCode and opCode here, and the text is later spliced raw
			// into both queries. A contributor link counts only if its start date is null or
			// before now and its end date is null or not yet passed.
			val tables =
				s"""
                    from aep_installations i
                        left join aep_installations_types ait on i.typeinstallation = ait.typeinstallation
                        left join (select distinct ai.codeinstallation id, i.codeintervenant administratorId, i.nom administratorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                            where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant = $adCode
                                and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) administrator
                            on administrator.id = i.codeinstallation
                        left join (select distinct ai.codeinstallation id, i.codeintervenant operatorId, i.nom operatorName from aep_installations ai, lien_installations_intervenants lii, intervenants i
                            where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant = $opCode
                                and ((lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now()))) operator
                            on operator.id = i.codeinstallation
                        left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
                            from lien_installations_intervenants
                                where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                                group by codeinstallation) lienInstInt
                            on (lienInstInt.codeinstallation = i.codeinstallation)
                        left join lien_installations_info_geo as geo on (i.codeinstallation = geo.codeinstallation)
                        left join inst_reservoir_gc res on (res.codeinstallation = i.codeinstallation)
                        left join aep_secteurs sec on (i.idSecteur = sec.identifiant)
                        left join communes com on (com.codecommune = i.codecommune)
                        WHERE true
                   """

			// Text spliced with #$ goes in as raw SQL, not as bound parameters. The column aliases
			// are the names that TankTableLine.parser receives for each row.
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
                   res.typereservoir,
                   getSandreLabel('INSTALLATIONS.TYPERESERVOIR', res.typereservoir::integer) typereservoirlibelle,
                   res.nbcuves,
                   sec.identifiant idsecteur,
                   sec.libelle libellesecteur
                #$tables
                #$criterias
                #$limit
             """.as(TankTableLine.parser.*)

			// This reuses the same tables, criterias and limit text, so the count reflects the
			// same filters as the row query. single fails unless exactly one row comes back.
			val nbElements = SQL"""
            SELECT
                count(*)
                #$tables
                #$criterias
                #$limit
             """.as(scalar[Int].single)
			(results, nbElements)
		}
	}

	/**
	 * Doubles each single quote and wraps the result in quotes, so O'Neil becomes 'O''Neil'.
	 */
	private def sqlLiteral(value: String): String = "'" + value.replace("'", "''") + "'"

}
