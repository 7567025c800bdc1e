/*
 * Holds one flat row of survey answers joined with station, paragraph and question details, read
 * from a SQL result by column position and turned into export cells. The row parser fills the
 * fields from columns 1 to 14 in declaration order. toExportedData emits the cells in a fixed
 * order, and toExportedDataWithoutStation leaves out the four station cells.
 */
package dao.pgsse.survey.question

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.aquasys.daeau.export.ExportedData
import play.api.libs.json._

case class ExportQuestion(
  idSurvey: Option[Long],
  code: Option[String],
  name: Option[String],
  town: Option[String],
  townCode: Option[String],
  idParagraph: Option[Long],
  paragraphLabel: Option[String],
  idQuestion: Option[Long],
  questionLabel: Option[String],
  answerBool: Option[Boolean],
  answerLong: Option[String],
  answerchoice: Option[String],
  answertext: Option[String],
  sandreCode: Option[String]
)

object ExportQuestion {
  /**
   * Derived JSON format that reads and writes each field under its own name.
   */
  implicit val format: Format[ExportQuestion] = Jsonx.formatCaseClass[ExportQuestion]
  // Columns are read by position
  implicit val parser: RowParser[ExportQuestion] = {
    // Column indexes start at 1 and follow the field order, so adding or reordering query columns
    // means renumbering every get. A NULL column gives None.
    get[Option[Long]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[Long]](6) ~
      get[Option[String]](7) ~
      get[Option[Long]](8) ~
      get[Option[String]](9) ~
      get[Option[Boolean]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) map {
      // Unpacks the nested ~ pairs from left to right, one name per column.
      case idSurvey ~ code ~ name ~ town ~ townCode ~ idParagraph ~ paragraphLabel ~ idQuestion ~ questionLabel ~ answerBool ~ answerLong ~
        answerchoice ~ answertext ~ sandreCode =>
        ExportQuestion(
          idSurvey,
          code,
          name,
          town,
          townCode,
          idParagraph,
          paragraphLabel,
          idQuestion,
          questionLabel,
          answerBool,
          answerLong,
          answerchoice,
          answertext,
          sandreCode
        )
    }
  }

  /**
   * Builds fourteen cells. Missing ids become "", and present ids become their decimal text, so
   * Some(42) gives "42". The choice cell comes before the boolean cell, the reverse of the field
   * order.
   */
  def toExportedData(exportQuestion: ExportQuestion): Seq[ExportedData] = {
    Seq(
      new ExportedData(exportQuestion.idSurvey.map(_.toString).getOrElse("")),
      new ExportedData(exportQuestion.code),
      new ExportedData(exportQuestion.name),
      new ExportedData(exportQuestion.town),
      new ExportedData(exportQuestion.townCode),
      new ExportedData(exportQuestion.idParagraph.map(_.toString).getOrElse("")),
      new ExportedData(exportQuestion.paragraphLabel),
      new ExportedData(exportQuestion.idQuestion.map(_.toString).getOrElse("")),
      new ExportedData(exportQuestion.questionLabel),
      new ExportedData(exportQuestion.answerchoice match {
        // Only these three codes get French labels. Any other value or None gives an empty cell,
        // so Some("maybe") gives "".
        case Some("yes") => "Oui"
        case Some("no") => "Non"
        case Some("withoutObject") => "Sans objet"
        case _ => ""
      }),
      new ExportedData(exportQuestion.answerBool match {
        // None gives an empty cell rather than "Non".
        case Some(true) => "Oui"
        case Some(false) => "Non"
        case _ => ""
      }),
      new ExportedData(exportQuestion.answerLong),
      new ExportedData(exportQuestion.answertext),
      new ExportedData(exportQuestion.sandreCode)
    )
  }

  /**
   * Gives the same cells as toExportedData without code, name, town and townCode, which leaves ten
   * cells. Its label mappings must be kept in step with toExportedData.
   */
  def toExportedDataWithoutStation(exportQuestion: ExportQuestion): Seq[ExportedData] = {
    Seq(
      new ExportedData(exportQuestion.idSurvey.map(_.toString).getOrElse("")),
      new ExportedData(exportQuestion.idParagraph.map(_.toString).getOrElse("")),
      new ExportedData(exportQuestion.paragraphLabel),
      new ExportedData(exportQuestion.idQuestion.map(_.toString).getOrElse("")),
      new ExportedData(exportQuestion.questionLabel),
      new ExportedData(exportQuestion.answerchoice match {
        case Some("yes") => "Oui"
        case Some("no") => "Non"
        case Some("withoutObject") => "Sans objet"
        case _ => ""
      }),
      new ExportedData(exportQuestion.answerBool match {
        case Some(true) => "Oui"
        case Some(false) => "Non"
        case _ => ""
      }),
      new ExportedData(exportQuestion.answerLong),
      new ExportedData(exportQuestion.answertext),
      new ExportedData(exportQuestion.sandreCode)
    )
  }
}
