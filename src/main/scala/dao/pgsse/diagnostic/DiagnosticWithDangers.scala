/*
 * Turns a query row with eight nullable columns into a diagnostic record of four identifiers and
 * four risk values, and gives that record a Play JSON format.
 */
package dao.pgsse.diagnostic

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import play.api.libs.json._

case class DiagnosticWithDangers(idDiag: Option[Long], idContributor: Option[Long], idSector: Option[Long], idUdi: Option[Long],
                                 lowRisk: Option[Int], mediumRisk: Option[Int], highRisk: Option[Int], residualRisk: Option[Int])

object DiagnosticWithDangers {
  implicit val format: Format[DiagnosticWithDangers] = Jsonx.formatCaseClass[DiagnosticWithDangers]

  /**
   * Every column is read as an Option, so an SQL NULL becomes None instead of failing the parse.
   */
  val parser: RowParser[DiagnosticWithDangers] = {
    get[Option[Long]]("idDiagnostic") ~
      get[Option[Long]]("codeintervenant") ~
      get[Option[Long]]("codeSecteur") ~
      get[Option[Long]]("codeUdi") ~
      get[Option[Int]]("faible") ~
      get[Option[Int]]("moyen") ~
      get[Option[Int]]("fort")~
      get[Option[Int]]("residuel")map {
      // Fields are filled by position, so the column chain and the constructor arguments must stay
      // in the same order.
      case idDiag ~ idContributor ~ idSector ~ idUdi ~ lowRisk ~ mediumRisk ~ highRisk ~ residualRisk =>
        DiagnosticWithDangers(idDiag, idContributor, idSector, idUdi, lowRisk, mediumRisk, highRisk, residualRisk)
    }
  }
}
