package dao.pgsse.survey.dao

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
  * Survey entity
  * @param idSurvey              Survey identifier
  * @param surveyDate            Survey date
  * @param startDate             Start date survey
  * @param endDate               End date survey
  * @param countryCode           Country code
  * @param updateDate            Update date
  * @param updateLogin           User login as updater
  * @param description           Survey description
  * @param status                Survey status
  */
case class Survey(
  val idSurvey: Option[Long],
  val surveyDate: Option[DateTime],
  val startDate: Option[DateTime],
  val endDate: Option[DateTime],
  val countryCode: Option[Long],
  val updateDate: Option[DateTime],
  val updateLogin: Option[String],
  val description: Option[String],
  val status: Option[Long])

object Survey {

  /**
   * The DateTime fields are serialised with the imported datetimeFormat implicits.
   */
  implicit val format: Format[Survey] = Jsonx.formatCaseClass[Survey]

  val parser: RowParser[Survey] = {
    // Every column is read as an Option, so an SQL NULL gives None instead of failing the row, but
    // a column absent from the result set still fails the parse.
    get[Option[Long]]("idenquete") ~
      get[Option[DateTime]]("dateenquete") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[Long]]("codepays") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[String]]("description") ~
      get[Option[Long]]("statutenquete") map {
      // The bindings follow the order of the get chain; swapping two columns of the same type
      // would still compile but fill the wrong fields.
      case idSurvey  ~ surveyDate ~ startDate ~ endDate ~ countryCode ~ updateDate ~ updateLogin ~ description ~ status =>
        new Survey(idSurvey , surveyDate, startDate, endDate, countryCode, updateDate, updateLogin, description, status)
    }
  }
}
