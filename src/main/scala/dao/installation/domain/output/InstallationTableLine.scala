/*
 * Models one row of an installation table. Anorm's parser builds it from a 23-column SQL result
 * read by position, and Play JSON reads and writes it through a derived format. The row also gives
 * a search string and a flat value list for the filtered-table line it extends. The parser's
 * column order, the constructor's field order and the pattern's binding order must all agree,
 * because many fields share a type.
 */
package dao.installation.domain.output

import util.SieauFilteredTableLine
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.~
import anorm.SqlParser.get
import play.api.libs.json.Format

/**
 * Every field except id is optional, so a null database column becomes None instead of a parse
 * failure.
 */
case class InstallationTableLine(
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
                               sectorId: Option[Long],
                               sectorLabel: Option[String]
                             ) extends SieauFilteredTableLine {
  /**
   * Joins only the defined values with three spaces and drops None. For id 7, code A1 and name
   * Well with the rest empty, it yields "7   A1   Well". Coordinates, status, the numeric ids
   * other than id, and the sector fields are left out of the search text.
   */
  override def hash(): String = Seq(
    Some(this.id),
    this.code,
    this.name,
    this.installationTypeLabel,
    this.townName,
    this.operatorName,
    this.administratorName,
    this.dataOrigin,
    this.internalRef,
    this.parcelCode
  ).flatten.mkString("   ")

  /**
   * Lists 23 values in a fixed order that differs from the constructor: internalRef comes right
   * after jobExecutionId instead of after operatorName. Anything reading this list by index must
   * follow this order.
   */
  override def toLight(): Seq[Option[Any]] = Seq(
    Some(this.id),
    this.code,
    this.installationType,
    this.installationTypeLabel,
    this.name,
    this.townCode,
    this.townName,
    this.x,
    this.y,
    this.projection,
    this.projectionLabel,
    this.dataOrigin,
    this.jobExecutionId,
    this.internalRef,
    this.status,
    this.statusLabel,
    this.administratorId,
    this.administratorName,
    this.operatorId,
    this.operatorName,
    this.parcelCode,
    this.sectorId,
    this.sectorLabel
  )
}

object InstallationTableLine {
  import util.CustomColumnTypes._
  import util.DbNoeudColumnTypes._

  /**
   * Jsonx is used because the class has 23 fields, which is over the 22-field limit of Play's own
   * JSON macros.
   */
  implicit val format: Format[InstallationTableLine] = Jsonx.formatCaseClass[InstallationTableLine]
  implicit val parser = {
      // Columns are read by position starting at 1, not by name, so the query must select them in
      // exactly this order. Column 1 must hold a non-null Long, or the row fails to parse.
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
      get[Option[String]](23) map {
      // Binds the 23 values in the same order as the getters. Swapping two same-typed names here
      // would still compile but would put data in the wrong field.
      case
        id ~ code ~ installationType ~ installationTypeLabel ~ name ~ townCode ~ townName ~ x ~ y ~ projection ~ projectionLabel  ~
          dataOrigin ~ jobExecutionId ~ status ~ statusLabel ~ administratorId ~ administratorName ~ operatorId ~ operatorName ~ internalRef ~ parcelCode ~  sectorId ~
          sectorLabel
      =>
        InstallationTableLine(
          id, code, installationType, installationTypeLabel, name, townCode, townName, x, y, projection, projectionLabel, dataOrigin, jobExecutionId,
          status, statusLabel, administratorId, administratorName, operatorId, operatorName, internalRef, parcelCode, sectorId, sectorLabel
        )
    }
  }
}
