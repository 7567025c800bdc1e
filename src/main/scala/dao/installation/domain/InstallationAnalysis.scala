/*
 * One analysis row of inst_analyses, with its JSON format and two row parsers that read the same
 * columns except the date. It also holds the readers of the create request. toLight and
 * toLightComplete give the values as positional sequences.
 */
package dao.installation.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** One row of inst_analyses. */
case class InstallationAnalysis(code: Long,
                                analysisDate: Option[DateTime] = None,
                                producerCode: Option[Int] = None,
                                result: Option[Double] = None,
                                parameterCode: Option[String] = None,
                                unitCode: Option[String] = None,
                                remarkCode: Option[Int] = None,
                                analysisRef: Option[String] = None,
                                analysisComment: Option[String] = None) {
  /**
   * The light form holds code, date, parameter and result in that order. A None stays in its slot,
   * so positions never shift.
   */
  def toLight: Seq[Option[Any]] = Seq(Some(code), analysisDate, parameterCode, result)

  /**
   * The complete form keeps the order of the case class fields.
   */
  def toLightComplete: Seq[Option[Any]] = Seq(Some(code), analysisDate, producerCode, result, parameterCode, unitCode,
    remarkCode, analysisRef, analysisComment)
}

object InstallationAnalysis {
  implicit val format: Format[InstallationAnalysis] = Json.format[InstallationAnalysis]

  /**
   * Every column but the date is read by a fixed name, so the query must expose them under those
   * names. Only the date column is chosen by the caller.
   */
  private def parserWithDate(dateColumn: String): RowParser[InstallationAnalysis] =
    get[Long]("codeinstallation") ~ get[Option[DateTime]](dateColumn) ~ get[Option[Int]]("codeproducteur") ~
      get[Option[Double]]("resultat") ~ get[Option[String]]("codeparametre") ~ get[Option[String]]("codeunite") ~
      get[Option[Int]]("coderemarque") ~ get[Option[String]]("referenceanalyse") ~ get[Option[String]]("commentaireanalyse") map {
      case code ~ date ~ producer ~ result ~ parameter ~ unit ~ remark ~ ref ~ comment =>
        InstallationAnalysis(code, date, producer, result, parameter, unit, remark, ref, comment)
    }

  val parser: RowParser[InstallationAnalysis] = parserWithDate("dateanalyse")

  /** The same, dated by the column day (analyses grouped by day). */
  val dayParser: RowParser[InstallationAnalysis] = parserWithDate("day")

  /** (user, analyses to create). */
  val installationAnalysisReads: Reads[(String, Seq[InstallationAnalysis])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "analysis").read[Seq[InstallationAnalysis]]
    ).tupled

  /**
   * Fails when id is missing or not a number.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
