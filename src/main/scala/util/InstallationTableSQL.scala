package util

import fr.aquasys.utils.StringUtil

/**
 * The SQL that the installation table views share (on the pattern of AnormTankTableDao): the criteria
 * of their input, and the joins giving the current administrator, operator and internal references
 * (aliases administrator, operator, lienInstInt) of each installation i.
 */
object InstallationTableSQL {

  def criterias(city: Option[String], installationType: Option[Int], dataOrigin: Option[Int], withoutCode: Option[Boolean],
                status: Option[Int], filterIds: Option[Seq[Int]], allowedStations: Seq[Int], habilitations: String,
                referentIds: Option[Seq[Int]], operatorIds: Option[Seq[Int]]): Seq[Option[String]] = Seq(
    city.map(city => " and i.codecommune = " + sqlLiteral(city)),
    installationType.map(installationType => " and i.typeinstallation = " + installationType),
    dataOrigin.map(dataOrigin => " and i.jobexecutionid is " + (if (dataOrigin == 0) "NOT NULL" else "NULL")),
    withoutCode.map(withoutCode => if (withoutCode) " and i.identifiant IS NULL" else ""),
    status.map(status => if (status == -1) " and i.statut is null" else " and i.statut = " + status),
    SieauFilteredTableLine.getCodeInstallationFilter(filterIds, allowedStations, habilitations),
    referentIds.map(refIds => if (refIds.nonEmpty) " and administrator.administratorId in (" + StringUtil.inList(refIds) + ")" else ""),
    operatorIds.map(opeIds => if (opeIds.nonEmpty) " and operator.operatorId in (" + StringUtil.inList(opeIds) + ")" else "")
  )

  /** When a contributor type isn't set, the default codes are used: 0 for the administrator, 4 for the operator. */
  def contributorJoins(administratorCode: Option[String], operatorCode: Option[String]): String =
    contributorJoin(sqlLiteral(administratorCode.getOrElse("0")), "administrator") +
      contributorJoin(sqlLiteral(operatorCode.getOrElse("4")), "operator") +
      """
        left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
            from lien_installations_intervenants
                where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                group by codeinstallation) lienInstInt
            on (lienInstInt.codeinstallation = i.codeinstallation)
      """

  private def contributorJoin(code: String, alias: String): String =
    s"""
        left join (select distinct ai.codeinstallation id, i.codeintervenant ${alias}Id, i.nom ${alias}Name from aep_installations ai, lien_installations_intervenants lii, intervenants i
            where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant = $code
                and (lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now())) $alias
            on $alias.id = i.codeinstallation
      """

  def sqlLiteral(value: String): String = "'" + value.replace("'", "''") + "'"
}
