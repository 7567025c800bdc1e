/*
 * Models a diagnostic record whose fields are all optional, converts it to and from JSON, and
 * builds it from a SQL result row whose column names differ from the field names.
 */
package dao.pgsse.diagnostic

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.json._
import fr.aquasys.utils.DateTimeFormatUtil._

case class Diagnostic(
                                   idDiag: Option[Long],
                                   idSurvey: Option[Long],
                                   idContributor: Option[Long],
                                   idSector: Option[Long],
                                   idUdi: Option[Long],
                                   status: Option[Long],
                                   comment: Option[String],
                                   updateDate: Option[DateTime],
                                   updateLogin: Option[String])

object Diagnostic {
  /**
   * JSON keys follow the case class field names (idDiag, idUdi…), not the database column names.
   */
  implicit val format: Format[Diagnostic] = Jsonx.formatCaseClass[Diagnostic]
  val parser: RowParser[Diagnostic] = {
      // Each column is read as an Option, so a SQL NULL becomes None instead of a parse failure.
      get[Option[Long]]("idDiagnostic") ~
      get[Option[Long]]("idEnquete") ~
      get[Option[Long]]("codeIntervenant") ~
      get[Option[Long]]("codeSecteur") ~
      get[Option[Long]]("codeinstallation") ~
      get[Option[Long]]("statut") ~
      get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") map {
      // Values bind by position, so this order must match the column chain: the fifth value,
      // "codeinstallation", fills idUdi.
      case idDiag ~ idSurvey ~ idContributor ~ idSector ~ idUdi ~ status ~ comment ~ updateDate ~ updateLogin =>
        Diagnostic(idDiag, idSurvey, idContributor, idSector, idUdi, status, comment, updateDate, updateLogin)
    }
  }
}
