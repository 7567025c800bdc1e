/*
 * Turns one SQL result row, holding form identifiers, status, date, technician login and
 * answered/total counts, into a case class, and reads or writes that class as JSON.
 */
package dao.pgsse.form

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.~
import anorm.SqlParser._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class FormWithStats(idDiag: Option[Long],
                         idForm: Option[Long],
                         code: Option[Long],
                         stationType: Option[Long],
                         status: Option[Long],
                         formDate: Option[DateTime],
                         technicianLogin: Option[String],
                         nbAnswered: Option[Int],
                         nbTotal: Option[Int],
                         order: Option[Int])

object FormWithStats {
  /**
   * JSON keys are the Scala field names such as idDiag, not the database column names the parser
   * reads.
   */
  implicit val format: Format[FormWithStats] = Jsonx.formatCaseClass[FormWithStats]

  /**
   * Each column is read as an Option, so a SQL NULL becomes None; a column absent from the result
   * makes parsing fail.
   */
  val parser = get[Option[Long]]("idDiagnostic") ~
    get[Option[Long]]("idFormulaire") ~
    get[Option[Long]]("code") ~
    get[Option[Long]]("typeStation") ~
    get[Option[Long]]("statut") ~
    get[Option[DateTime]]("dateFormulaire") ~
    get[Option[String]]("loginTechnicien") ~
    get[Option[Int]]("nbRepondu") ~
    get[Option[Int]]("nbTotal") ~
    get[Option[Int]]("ordrepassage") map {
    // The pattern binds the columns by position, so nbAnswered and nbTotal, both Int, would
    // compile if swapped yet carry each other's values.
    case idDiag ~ idForm ~ code ~ stationType ~ status ~
      formDate ~ loginTechnician ~ nbAnswered ~ nbTotal ~ order =>
      FormWithStats(idDiag, idForm, code, stationType, status, formDate, loginTechnician, nbAnswered, nbTotal, order)
  }
}
