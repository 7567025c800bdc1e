package util

import java.sql.Connection

import anorm.SqlParser.scalar
import anorm._

/**
 * The SQL that the installation table views share (on the pattern of AnormTankTableDao): the criteria
 * of their input, and the joins giving the current administrator, operator and internal references
 * (aliases administrator, operator, lienInstInt) of each installation i.
 */
object InstallationTableSQL {

  /** SQL text whose ? marks bind the values in order; a part with no value, such as a search, is spliced as it is. */
  case class SqlPart(sql: String, values: ParameterValue*)

  /** The statement of the parts, built as SQL"..." builds one: no {placeholder} is looked for in their text. */
  def statement(parts: Seq[SqlPart]): SimpleSql[Row] = {
    val texts = parts.foldLeft(Vector("")) { (texts, part) =>
      val pieces = if (part.values.isEmpty) Array(part.sql) else part.sql.split("\\?", -1)
      (texts.init :+ (texts.last + pieces.head)) ++ pieces.tail
    }
    StringContext(texts: _*).SQL(parts.flatMap(_.values): _*)
  }

  /**
   * The lines that select reads from the tables under the criterias, by installation, at most 5000 unless forceLoad,
   * and the number of all those lines.
   */
  def tableLines[T](select: String, tables: Seq[SqlPart], criterias: Seq[SqlPart], forceLoad: Option[Boolean], parser: RowParser[T])
                   (implicit c: Connection): (Seq[T], Int) = {
    val limit = if (forceLoad.contains(true)) "" else "limit 5000"
    (statement(SqlPart(select) +: (tables ++ criterias) :+ SqlPart(s" order by i.codeinstallation $limit")).as(parser.*),
      statement(SqlPart("SELECT count(*) ") +: (tables ++ criterias)).as(scalar[Int].single))
  }

  def criterias(city: Option[String], installationType: Option[Int], dataOrigin: Option[Int], withoutCode: Option[Boolean],
                status: Option[Int], filterIds: Option[Seq[Int]], allowedStations: Seq[Int], habilitations: String,
                referentIds: Option[Seq[Int]], operatorIds: Option[Seq[Int]]): Seq[SqlPart] = Seq(
    city.map(city => SqlPart(" and i.codecommune = ?", city)),
    installationType.map(installationType => SqlPart(" and i.typeinstallation = ?", installationType)),
    dataOrigin.map(dataOrigin => SqlPart(" and i.jobexecutionid is " + (if (dataOrigin == 0) "NOT NULL" else "NULL"))),
    withoutCode.map(withoutCode => SqlPart(if (withoutCode) " and i.identifiant IS NULL" else "")),
    status.map(status => if (status == -1) SqlPart(" and i.statut is null") else SqlPart(" and i.statut = ?", status)),
    SieauFilteredTableLine.getCodeInstallationFilter(filterIds, allowedStations, habilitations).map(SqlPart(_)),
    referentIds.filter(_.nonEmpty).map(refIds => SqlPart(" and administrator.administratorId in (?)", refIds)),
    operatorIds.filter(_.nonEmpty).map(opeIds => SqlPart(" and operator.operatorId in (?)", opeIds))
  ).flatten

  /** When a contributor type isn't set, the default codes are used: 0 for the administrator, 4 for the operator. */
  def contributorJoins(administratorCode: Option[String], operatorCode: Option[String]): Seq[SqlPart] = Seq(
    contributorJoin(administratorCode.getOrElse("0"), "administrator"),
    contributorJoin(operatorCode.getOrElse("4"), "operator"),
    SqlPart("""
        left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
            from lien_installations_intervenants
                where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                group by codeinstallation) lienInstInt
            on (lienInstInt.codeinstallation = i.codeinstallation)
      """))

  private def contributorJoin(code: String, alias: String): SqlPart = SqlPart(
    s"""
        left join (select distinct ai.codeinstallation id, i.codeintervenant ${alias}Id, i.nom ${alias}Name from aep_installations ai, lien_installations_intervenants lii, intervenants i
            where ai.codeinstallation = lii.codeinstallation and lii.codeintervenant = i.codeintervenant and lii.typeintervenant = ?::integer
                and (lii.datedebut is null or lii.datedebut < now()) and (lii.datefin is null or lii.datefin >= now())) $alias
            on $alias.id = i.codeinstallation
      """, code)
}
