/*
 * Lists installations as table lines, for the installation screens and for offline use.
 * getInstallationTable assembles three SQL pieces: the filter criteria, the from/join clause and
 * the select list. It hands them to InstallationTableSQL.tableLines with the row parser and
 * returns the lines paired with an Int. getOfflineInstallationDescriptions first works out the
 * user's rights on installations. It then calls getInstallationTable without a station limit,
 * limited to the allowed station ids, or not at all.
 */
package dao.installation.anorms

import javax.inject.Inject

import dao.installation.domain.{InstallationDescriptions, InstallationTableInput}
import dao.installation.domain.output.InstallationTableLine
import dao.installation.itf.InstallationTableDao
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.utils.CommonReadUtil
import play.api.db.Database
import util.{InstallationSQLUtil, InstallationTableSQL}
import util.InstallationTableSQL.SqlPart

class AnormInstallationTableDao @Inject()(database: Database, userStationDao: UserStationDao,
                                          sieauParametersDao: SieauParametersDao) extends InstallationTableDao {

  /**
   * administratorCode and operatorCode choose which contributor types fill the administrator and
   * operator columns, through contributorJoins. allowedStations and habilitations only go to the
   * criteria.
   */
  override def getInstallationTable(input: InstallationTableInput, administratorCode: Option[String] = None, operatorCode: Option[String] = None,
                                    allowedStations: Seq[Int] = Seq(), habilitations: String = ""): (Seq[InstallationTableLine], Int) = {

    database.withConnection { implicit c =>
      // A search value adds one more criterion. The requested installation type, or -1 when none
      // is given, is passed to the search SQL.
      val criterias =
        InstallationTableSQL.criterias(input.city, input.installationType, input.dataOrigin, input.withoutCode, input.status,
          input.filterIds, allowedStations, habilitations, input.referentIds, input.operatorIds) ++
          input.searchValue.map(s => SqlPart(InstallationSQLUtil.installationSearchSQL(s, input.installationType.getOrElse(-1))))
      // The order is kept: the base table and its type, then the contributor joins, then the geo,
      // sector and town joins. It closes with the WHERE that the criteria follow.
      val tables =
        SqlPart("""from aep_installations i
                left join aep_installations_types ait on i.typeinstallation = ait.typeinstallation""") +:
        InstallationTableSQL.contributorJoins(administratorCode, operatorCode) :+ SqlPart("""
                left join lien_installations_info_geo as geo on (i.codeinstallation = geo.codeinstallation)
                left join aep_secteurs sec on (i.idSecteur = sec.identifiant)
                left join communes com on (com.codecommune = i.codecommune)
                WHERE true """)

      // The select list uses the aliases administrator, operator and lienInstInt, which only the
      // contributor joins bring in. townName reads like 'Nantes [44109]'. When no town matches,
      // both parts are null, concat skips them and the value is ' []'.
      InstallationTableSQL.tableLines("""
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
                    sec.identifiant idsecteur,
                    sec.libelle libellesecteur
             """, tables, criterias, input.forceLoad, InstallationTableLine.parser)
    }
  }

  /**
   * Offline data ignores every table filter: the input holds only the user and forceLoad set to
   * true.
   */
  override def getOfflineInstallationDescriptions(user: String): InstallationDescriptions = {
    val allowStations = userStationDao.getAvailableStation(user, StationTypeConstants.TYPE_STATION_INSTALLATION, "")
    val input = InstallationTableInput(user, forceLoad = Some(true))
    val operatorCode = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
    val administratorCode = sieauParametersDao.getString("contributorTypeAdministrator", "SIEAU")
    // FORBIDEN gives no installations. ALL lifts the station limit through habilitations. Any
    // other answer limits the table to the allowed station ids, converted to Int.
    InstallationDescriptions(CommonReadUtil.getAllowedStations(allowStations) match {
      case StationTypeConstants.FORBIDEN => Nil
      case StationTypeConstants.ALL => getInstallationTable(input, administratorCode, operatorCode, habilitations = StationTypeConstants.ALL)._1
      case _ => getInstallationTable(input, administratorCode, operatorCode, allowStations.map(_.toInt))._1
    })
  }
}
