/*
 * Holds one row of a tank listing table, which is built from an SQL result, sent as JSON and
 * searched by text filters. The companion's Anorm parser reads 26 result columns by position into
 * the case class. Jsonx derives the JSON format. `hash` joins a few descriptive fields into one
 * search string, and `toLight` exposes every field as an Option for the shared table-line
 * filtering.
 */
package dao.installationTypes.Tank

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format
import util.SieauFilteredTableLine

/**
 * Only `id` is required. Every other field may be absent because its column is nullable in the
 * query result.
 */
case class TankTableLine(
                                   id: Long,
                                   code: Option[String],
                                   installationType: Option[Int],
                                   installationTypeLabel: Option[String],
                                   name: Option[String],
                                   townCode: Option[String],
                                   townName: Option[String],
                                   x: Option[Double],
                                   y: Option[Double],
                                   projection: Option[Int],
                                   projectionLabel: Option[String],
                                   dataOrigin: Option[String],
                                   jobExecutionId: Option[Long],
                                   status: Option[Int],
                                   statusLabel: Option[String],
                                   administratorId: Option[Int],
                                   administratorName: Option[String],
                                   operatorId: Option[Int],
                                   operatorName: Option[String],
                                   internalRef: Option[String],
                                   parcelCode: Option[String],
                                   tankType: Option[Long],
                                   tankTypeLabel: Option[String],
                                   nbTanks: Option[Int],
                                   idSector: Option[Long],
                                   sectorLabel: Option[String]
                                 ) extends SieauFilteredTableLine{
  /**
   * Only present values are kept, joined by three spaces. For example, id 5, code "T1", townName
   * "Lyon" and everything else None gives "5   T1   Lyon".
   */
  def hash(): String = {
    // `id` is wrapped in Some so that `flatten` can treat it like the optional fields.
    Seq(
      Some(id),
      code,
      name,
      installationTypeLabel,
      townName,
      operatorName,
      administratorName,
      dataOrigin,
      internalRef,
      parcelCode
    ).flatten.mkString("   ")
  }

  // set up all the fields you would like to be able to filter this table line with
  override def toLight(): Seq[Option[Any]] = Seq(
    Some(id),
    code,
    installationType,
    installationTypeLabel,
    name,
    townCode,
    townName,
    x,
    y,
    projection,
    projectionLabel,
    dataOrigin,
    jobExecutionId,
    internalRef,
    status,
    statusLabel,
    administratorId,
    administratorName,
    operatorId,
    operatorName,
    parcelCode,
    tankType,
    tankTypeLabel,
    nbTanks,
    idSector,
    sectorLabel
  )
}

/**
 * The parser's column positions must stay aligned with the query that feeds it.
 */
object TankTableLine {
  /**
   * Jsonx builds the JSON format for the case class's 26 fields, read and written under their
   * Scala names.
   */
  implicit val format: Format[TankTableLine] = Jsonx.formatCaseClass[TankTableLine]

  // columns are read by position
  implicit val parser: RowParser[TankTableLine] = {
    // Anorm column indexes start at 1. Column 1 must be a non-null Long; a null there, a type
    // mismatch or fewer than 26 columns makes the row fail to parse.
    get[Long](1) ~
      get[Option[String]](2) ~
      get[Option[Int]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[Double]](8) ~
      get[Option[Double]](9) ~
      get[Option[Int]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[Long]](13) ~
      get[Option[Int]](14) ~
      get[Option[String]](15) ~
      get[Option[Int]](16) ~
      get[Option[String]](17) ~
      get[Option[Int]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[Long]](22) ~
      get[Option[String]](23) ~
      get[Option[Int]](24) ~
      get[Option[Long]](25) ~
      get[Option[String]](26)
  }.map {
    // The binders match the `~` chain by position, not by name. Adding a column means inserting a
    // `get` here and a binder at the same position.
    case id ~ code ~ installationType ~ installationTypeLabel ~ name ~ townCode ~ townName ~ x ~ y ~ projection ~ projectionLabel ~ dataOrigin ~ jobExecutionId ~ status ~
        statusLabel ~ administratorId ~ administratorName ~ operatorId ~ operatorName ~ internalRef ~ parcelCode ~ tankType ~ tankTypeLabel ~ nbTanks ~ idSector ~
        sectorLabel =>
      // Values are passed in the case class's declared order, which follows column order.
      // `toLight` instead places `internalRef` after `jobExecutionId`.
      TankTableLine(id, code, installationType, installationTypeLabel, name, townCode, townName, x, y, projection, projectionLabel, dataOrigin, jobExecutionId,
        status, statusLabel, administratorId, administratorName, operatorId, operatorName, internalRef, parcelCode, tankType, tankTypeLabel, nbTanks, idSector,
        sectorLabel)
  }
}
