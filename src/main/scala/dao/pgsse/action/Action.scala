/*
 * Defines an action record with sixteen optional fields, its JSON format and an Anorm row parser
 * that builds it from a result row. The parser reads each column by position and rebuilds the case
 * class, so the query's select list and the field order must stay aligned.
 */
package dao.pgsse.action

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Only idAction and idDiag default to None; every other field must be passed explicitly, even when
 * its value is None.
 */
case class Action(
  idAction          : Option[Long] = None,
  idDiag            : Option[Long] = None,
  idDanger          : Option[Long],
  creationDate      : Option[DateTime],
  risk              : Option[Long],
  localisation      : Option[Long],
  equipmentType     : Option[Long],
  category          : Option[Long],
  responsible       : Option[Long],
  deadline          : Option[Int],
  interventionType  : Option[Long],
  comment           : Option[String],
  correctionDate    : Option[DateTime],
  commentCorrection : Option[String],
  updateLogin       : Option[String],
  updateDate        : Option[DateTime])

object Action {
  /**
   * Derived from the case class, so JSON keys follow the field names and renaming a field changes
   * the wire format.
   */
  implicit val format: Format[Action] = Jsonx.formatCaseClass[Action]

  // Columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[Action] = {
    // Anorm column indexes start at 1, so column 1 fills idAction and column 16 fills updateDate;
    // a new field needs both a new get here and a new name in the pattern below.
    get[Option[Long]](1) ~
      get[Option[Long]](2) ~
      get[Option[Long]](3) ~
      get[Option[DateTime]](4) ~
      get[Option[Long]](5) ~
      get[Option[Long]](6) ~
      get[Option[Long]](7) ~
      get[Option[Long]](8) ~
      get[Option[Long]](9) ~
      get[Option[Int]](10) ~
      get[Option[Long]](11) ~
      get[Option[String]](12) ~
      get[Option[DateTime]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[DateTime]](16) map {
      // The ~ chain nests to the left, so these names bind in the same order as the gets above.
      // Swapping two columns of the same type would still compile but fill the wrong fields.
      case idAction ~
        idDiag ~
        idDanger ~
        creationDate ~
        risk ~
        localisation ~
        equipmentType ~
        category ~
        responsible ~
        deadline ~
        interventionType ~
        comment ~
        correctionDate ~
        commentCorrection ~
        updateLogin ~
        updateDate =>
        Action(
          idAction,
          idDiag,
          idDanger,
          creationDate,
          risk,
          localisation,
          equipmentType,
          category,
          responsible,
          deadline,
          interventionType,
          comment,
          correctionDate,
          commentCorrection,
          updateLogin,
          updateDate
        )
    }
  }
}
