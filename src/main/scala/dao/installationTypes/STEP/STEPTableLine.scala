/*
 * Models one row of a STEP installation table: an id plus optional code, type, town, coordinates,
 * projection, status, administrator, operator, reject, basin and sector fields. The companion
 * builds rows from SQL results with a positional Anorm parser and converts them to and from JSON
 * with a Jsonx format. Each row can be flattened by hash into one text string, or by toLight into
 * a sequence of its field values.
 */
package dao.installationTypes.STEP

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, JsObject}
import util.SieauFilteredTableLine
import ai.x.play.json.Encoders.encoder
import java.io.{PrintWriter, StringWriter}

import play.api.libs.json.JsError
import play.api.libs.json.JsSuccess


/**
 * Only id is required. Every other field is an Option, so a NULL column or an absent JSON key
 * becomes None.
 */
case class STEPTableLine(
                            id: Long,
                            code: Option[String],
                            installationType : Option[Int],
                            installationTypeLabel: Option[String],
                            name: Option[String],
                            townCode: Option[String],
                            townName: Option[String],
                            x: Option[Double],
                            y: Option[Double],
                            projection : Option[Int],
                            projectionLabel : Option[String],
                            dataOrigin: Option[String],
                            jobExecutionId: Option[Long],
                            status : Option[Int],
                            statusLabel : Option[String],
                            administratorId : Option[Int],
                            administratorName : Option[String],
                            operatorId : Option[Int],
                            operatorName : Option[String],
                            internalRef : Option[String],
                            parcelCode: Option[String],
                            rejectType : Option[Long],
                            rejectLabel : Option[String],
                            nbBasins: Option[Long],
                            idSector : Option[Long],
                            sectorLabel : Option[String]) extends SieauFilteredTableLine {
  /**
   * Drops every None and joins the rest with three spaces, in this fixed order. For example, id
   * 12, code Some("A1"), name None and townName Some("Lyon"), with the others None, gives "12   A1
   * Lyon". Absent fields leave no empty slot, so a value's position in the string is not stable.
   */
  def hash() : String =
    Seq(Some(id),
      code,
      name,
      installationTypeLabel,
      townName,
      operatorName,
      administratorName,
      dataOrigin,
      internalRef,
      parcelCode).flatten.mkString("   ")

  /**
   * Returns all 26 values as Options, keeping None, unlike hash. The order follows the constructor
   * except that internalRef comes right after jobExecutionId, before status. Consumers that read
   * by index must use this order.
   */
  def toLight() =
    Seq(Some(id),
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
        rejectType,
        rejectLabel,
        nbBasins,
        idSector,
        sectorLabel)
}

object STEPTableLine {
  /**
   * Jsonx.formatCaseClass derives both reading and writing for all 26 fields of the case class.
   */
  implicit val format: Format[STEPTableLine] = Jsonx.formatCaseClass[STEPTableLine]

  /**
   * Reads columns by 1-based position, not by name. The query must return columns 1 to 26 in
   * exactly this order, with compatible types. Column 1 must be a non-null Long, while the Option
   * reads turn SQL NULL into None.
   */
  implicit val parser: RowParser[STEPTableLine] = {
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
      get[Option[Long]](24) ~
      get[Option[Long]](25) ~
      get[Option[String]](26)  map {
      // Destructures the left-nested ~ chain in the same order as the columns read above.
      // Inserting or removing a column means shifting every later index and this pattern together.
      case
        id ~
          code ~
          installationType ~
          installationTypeLabel ~
          name ~
          townCode ~
          townName ~
          x ~
          y ~
          projection ~
          projectionLabel ~
          dataOrigin ~
          jobExecutionId ~
          status ~
          statusLabel ~
          administratorId  ~
          administratorName  ~
          operatorId  ~
          operatorName  ~
          internalRef ~
          parcelCode ~
          rejectType ~
          rejectLabel ~
          nbBasins ~
          idSector ~
          sectorLabel  =>
        // Arguments follow the constructor order, so column 14 becomes status and column 20
        // becomes internalRef.
        STEPTableLine(
          id,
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
          status,
          statusLabel,
          administratorId,
          administratorName,
          operatorId,
          operatorName,
          internalRef,
          parcelCode,
          rejectType,
          rejectLabel,
          nbBasins,
          idSector,
          sectorLabel
        )
    }
  }
}
