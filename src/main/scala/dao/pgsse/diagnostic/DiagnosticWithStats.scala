/*
 * Holds one diagnostic row with its counts of campaigns, forms, documents and activities, which
 * the Anorm parser builds from a SQL result and the derived format turns into and out of JSON.
 */
package dao.pgsse.diagnostic

import anorm.RowParser
import anorm.SqlParser.get
import play.api.libs.json.Format
import anorm.~
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

case class DiagnosticWithStats(
  idDiag: Option[Long],
  idContributor: Option[Long],
  idSector: Option[Long],
  idUdi: Option[Long],
  nbCampaigns: Option[Int],
  nbForms: Option[Int],
  nbDocuments: Option[Int],
  nbActivities: Option[Int]
)

object DiagnosticWithStats {
  /**
   * JSON keys follow the Scala field names, such as idDiag, not the SQL column names the parser
   * reads.
   */
  implicit val format: Format[DiagnosticWithStats] = Jsonx.formatCaseClass[DiagnosticWithStats]

  val parser: RowParser[DiagnosticWithStats] = {
    // Each column is read as an Option, so a NULL becomes None instead of failing the row.
    get[Option[Long]]("idDiagnostic") ~
      get[Option[Long]]("codeintervenant") ~
      get[Option[Long]]("codeSecteur") ~
      get[Option[Long]]("codeUdi") ~
      get[Option[Int]]("nbCampagnes") ~
      get[Option[Int]]("nbForms") ~
      get[Option[Int]]("documents") ~
      get[Option[Int]]("activites") map {
        // Values are matched by position, so this pattern must keep the order of the get calls
        // above; documents lands in nbDocuments.
        case idDiag ~ idContributor ~ idSector ~ idUdi ~ nbCampaigns ~ nbForms ~ nbDocuments ~ nbActivities =>
          DiagnosticWithStats(
            idDiag,
            idContributor,
            idSector,
            idUdi,
            nbCampaigns,
            nbForms,
            nbDocuments,
            nbActivities
          )
      }
  }
}
