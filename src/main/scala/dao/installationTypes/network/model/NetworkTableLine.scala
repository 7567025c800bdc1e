/*
 * Models one row of a network installation table. Anorm reads it from a SQL result by column
 * position, and a generated case-class format converts it to and from JSON. As a filtered table
 * line, it also supplies a text key and an ordered list of values.
 */
package dao.installationTypes.network.model

import util.SieauFilteredTableLine

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import anorm.RowParser
import play.api.libs.json.Format

case class NetworkTableLine(
    id: Long,
    code: Option[String],
    name: Option[String],
    distributionUnits: Option[String],
    matter: Option[String],
    nature: Option[String],
    section: Option[Double],
    length: Option[Double],
    administratorId: Option[Int],
    administratorName: Option[String],
    operatorId: Option[Int],
    operatorName: Option[String]
) extends SieauFilteredTableLine {
  /**
   * Joins id, code and name with three spaces and drops absent ones, so id 5 with no code and name
   * "A" gives "5   A".
   */
  def hash(): String = List(Some(id), code, name).flatten.mkString("   ")
  
  /**
   * Lists all twelve fields in declaration order, with id wrapped in Some.
   */
  def toLight(): Seq[Option[Any]] = {
    Seq(
      Some(id),
      code,
      name,
      distributionUnits,
      matter,
      nature,
      section,
      length,
      administratorId,
      administratorName,
      operatorId,
      operatorName
    )
  }
}

object NetworkTableLine {
  implicit val format: Format[NetworkTableLine] = Jsonx.formatCaseClass[NetworkTableLine]
  
  implicit val parser: RowParser[NetworkTableLine] = {
    // Columns are read by 1-based position, so the query must select these twelve columns in
    // exactly this order.
    get[Long](1) ~
    get[Option[String]](2) ~
    get[Option[String]](3) ~
    get[Option[String]](4) ~
    get[Option[String]](5) ~
    get[Option[String]](6) ~
    get[Option[Double]](7) ~
    get[Option[Double]](8) ~
    get[Option[Int]](9) ~
    get[Option[String]](10) ~
    get[Option[Int]](11) ~
    get[Option[String]](12) map {
      case id~code~name~distributionUnits~matter~nature~section~length~administratorId~administratorName~operatorId~operatorName =>
        NetworkTableLine(id, code, name, distributionUnits, matter, nature, section, length, administratorId, administratorName, operatorId, operatorName)
    }
  }
}
