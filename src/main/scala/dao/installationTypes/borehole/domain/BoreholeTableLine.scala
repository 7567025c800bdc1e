/*
 * Holds one borehole row for a filtered table, read from SQL by position and serialised to and
 * from JSON. The row parser builds each instance from a 24-column result set. The instance then
 * exposes a search string through hash and a positional value list through toLight, both required
 * by SieauFilteredTableLine.
 */
package dao.installationTypes.borehole.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format
import util.SieauFilteredTableLine

/**
 * Only id is mandatory, and every other column may be null in the source row. Ids and labels come
 * in pairs, such as status and statusLabel or operatorId and operatorName.
 */
case class BoreholeTableLine(id: Long,
                             code: Option[String],
                             name: Option[String],
                             townCode: Option[String],
                             townName: Option[String],
                             x: Option[Double],
                             y: Option[Double],
                             projection: Option[Int],
                             projectionLabel: Option[String],
                             depth: Option[Double],
                             fieldMode: Option[String],
                             aquifer: Option[String],
                             jobExecutionId: Option[Long],
                             status: Option[Int],
                             statusLabel: Option[String],
                             administratorId: Option[Int],
                             administratorName: Option[String],
                             operatorId: Option[Int],
                             operatorName: Option[String],
                             dataOrigin: Option[String],
                             internalRef: Option[String],
                             sectorId: Option[Long],
                             sectorLabel: Option[String],
                             usages: Option[String]) extends SieauFilteredTableLine {

  /**
   * Builds a searchable text from a subset of fields, joined by three spaces, with None values
   * dropped by flatten. For example, id 5, code Some("F1") and every other field None gives "5
   * F1". Coordinates, ids and status are left out of this text.
   */
  override def hash(): String = {
    Seq(
      Some(id),
      code,
      name,
      townName,
      depth,
      fieldMode,
      aquifer,
      operatorName,
      administratorName,
      dataOrigin,
      internalRef,
      usages
    ).flatten.mkString("   ")
  }

  /**
   * Lists values positionally and keeps None entries, so every row has 24 slots. The order differs
   * from the constructor: internalRef comes right after jobExecutionId, before status.
   */
  override def toLight(): Seq[Option[Any]] = Seq(
    Some(id),
    code,
    name,
    townCode,
    townName,
    x,
    y,
    projection,
    projectionLabel,
    depth,
    fieldMode,
    aquifer,
    jobExecutionId,
    internalRef,
    status,
    statusLabel,
    administratorId,
    administratorName,
    operatorId,
    operatorName,
    dataOrigin,
    sectorId,
    sectorLabel,
    usages
  )

}

object BoreholeTableLine {
  /**
   * The case class has 24 fields, more than the standard Play JSON macros accept, so Jsonx derives
   * the format.
   */
  implicit val format: Format[BoreholeTableLine] = Jsonx.formatCaseClass[BoreholeTableLine]
  // Columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[BoreholeTableLine] = {
    // Anorm indexes are 1-based, and column 1 must be a non-null Long or parsing the row fails.
    get[Long](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[Double]](6) ~
      get[Option[Double]](7) ~
      get[Option[Int]](8) ~
      get[Option[String]](9) ~
      get[Option[Double]](10) ~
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
      get[Option[String]](24) map {
      // The chain of ~ must be matched in the same order as the get calls above, so that each
      // value lands in the constructor argument of the same type and position.
      case id ~ code ~ name ~ townCode ~ townName ~ x ~ y ~ projection ~ projectionLabel ~ depth ~ fieldMode ~ aquifer ~ jobExecutionId ~ status ~ statusLabel ~ administratorId ~ administratorName ~ operatorId ~ operatorName ~ dataOrigin ~ internalRef ~ sectorId ~ sectorLabel ~ usages =>
        BoreholeTableLine(id, code, name, townCode, townName, x, y, projection, projectionLabel, depth, fieldMode, aquifer, jobExecutionId, status, statusLabel, administratorId, administratorName, operatorId, operatorName, dataOrigin, internalRef, sectorId, sectorLabel, usages)
    }
  }
}
