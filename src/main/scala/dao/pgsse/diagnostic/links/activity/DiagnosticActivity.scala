package dao.pgsse.diagnostic.links.activity

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import org.joda.time.DateTime
import play.api.libs.json._
import fr.aquasys.utils.DateTimeFormatUtil._

/**
 * Links on activity type
 *
 * @param idDiagnostic diagnostic's ID
 * @param category diagnostic's category and so its type
 * @param lexId lexique's ID
 * @param otherActivityName other activity's name
 * @param regie regie's relation
 * @param delegation delegation's relation
 * @param updateDate modification's date
 * @param updateLogin modification's user login
 * @param comment diagnostic's comment
 */
case class DiagnosticActivity (
  idDiagnostic: Option[Long],
  category: Option[Long],
  lexId: Option[Long] = None,
  otherActivityName: Option[String] = None,
  regie: Option[Boolean] = None,
  delegation: Option[Boolean] = None,
  updateDate: Option[DateTime] = None,
  updateLogin: Option[String] = None,
  comment: Option[String] = None
)

object DiagnosticActivity {
  /**
   * JSON keys follow the case class field names, not the database column names.
   */
  implicit val format: Format[DiagnosticActivity] = Jsonx.formatCaseClass[DiagnosticActivity]

  val parser: RowParser[DiagnosticActivity] = {
    // Column names differ from the field names, so the select must expose them as given here:
    // "lexique" feeds lexId and "autreNomDocument" feeds otherActivityName. Every column is read
    // as an Option, so NULL becomes None, but a missing column fails the row.
    SqlParser.get[Option[Long]]("idDiagnostic") ~
    SqlParser.get[Option[Long]]("category") ~
    SqlParser.get[Option[Long]]("lexique") ~
    SqlParser.get[Option[String]]("autreNomDocument") ~
    SqlParser.get[Option[Boolean]]("regie") ~
    SqlParser.get[Option[Boolean]]("delegation") ~
    SqlParser.get[Option[DateTime]]("datemaj") ~
    SqlParser.get[Option[String]]("loginmaj") ~
    SqlParser.get[Option[String]]("commentaire") map {
      // Values bind by position, so this pattern must keep the same order as the columns above.
      case idDiagnostic ~ category ~ lexId ~ otherActivityName ~ regie ~ delegation ~ updateDate ~
        updateLogin ~ comment => DiagnosticActivity(
        idDiagnostic, category, lexId, otherActivityName, regie, delegation, updateDate,
        updateLogin, comment
      )
    }
  }
}
