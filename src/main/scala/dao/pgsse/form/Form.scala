/*
 * Converts a form record between database rows and JSON. The case class holds the values, the
 * companion's JSON format reads and writes it, and the Anorm row parser builds it from named
 * columns.
 */
package dao.pgsse.form

import anorm.{RowParser, SqlParser, ~}

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.{DateTime => Date}
import play.api.libs.json._

/**
 * Every field is an Option defaulting to None, so a Form can be built from only some of its
 * values.
 */
case class Form(
   idForm : Option[Long] = None,
   idDiag : Option[Long] = None,
   stationType : Option[Long] = None,
   code : Option[Long] = None,
   idCampaign : Option[Long] = None,
   formDate : Option[Date] = None,
   technicianLogin : Option[String] = None,
   otherTechnicians : Option[String] = None,
   participants : Option[String] = None,
   comments : Option[String] = None,
   formStatus : Option[Long] = None,
   updateDate : Option[Date] = None,
   updateLogin : Option[String] = None,
   eventCode : Option[Long] = None
) {

}

object Form {
  /**
   * JSON keys use the Scala field names, such as idForm, not the column names the parser reads.
   */
  implicit val format: Format[Form] = Jsonx.formatCaseClass[Form]

  val parser : RowParser[Form] = {
    // Each column is read by name as an Option, so a SQL NULL becomes None instead of failing the
    // row.
    SqlParser.get[Option[Long]]("idFormulaire") ~
    SqlParser.get[Option[Long]]("idDiagnostic") ~
    SqlParser.get[Option[Long]]("typeStation") ~
    SqlParser.get[Option[Long]]("code") ~
    SqlParser.get[Option[Long]]("codecampagne") ~
    SqlParser.get[Option[Date]]("dateFormulaire") ~
    SqlParser.get[Option[String]]("loginTechnicien") ~
    SqlParser.get[Option[String]]("autreTechnicien") ~
    SqlParser.get[Option[String]]("participants") ~
    SqlParser.get[Option[String]]("commentaire") ~
    SqlParser.get[Option[Long]]("statut") ~
    SqlParser.get[Option[Date]]("datemaj") ~
    SqlParser.get[Option[String]]("loginmaj") ~
    SqlParser.get[Option[Long]]("codeEvenement") map {
      // The bindings must follow the order of the gets above and of the constructor below.
      // Swapping two columns of the same type, such as code and codecampagne, would still compile
      // but would put the values in the wrong fields.
      case idForm ~ idDiag ~ stationType ~ code ~ idCampaign ~ formDate~ technicianLogin ~ otherTechnicians ~
        participants~ comments~ formStatus~ updateDate~ updateLogin~ eventCode =>
        Form(idForm, idDiag, stationType, code, idCampaign, formDate, technicianLogin, otherTechnicians,
          participants, comments, formStatus, updateDate, updateLogin, eventCode)
    }
  }
}
