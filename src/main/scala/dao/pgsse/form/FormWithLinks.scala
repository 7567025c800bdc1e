/*
 * Bundles a form's fields with a survey id and the form's linked answers, and lets it be built
 * from an existing Form and read or written as JSON. The extra constructor copies the Form's
 * fields, and the companion's implicit Format serializes every field.
 */
package dao.pgsse.form

import dao.pgsse.survey.answer.AnswerWithLinks
import play.api.libs.json.Format

import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime

/**
 * Each field is optional and defaults to None.
 */
case class FormWithLinks(
                  idForm: Option[Long] = None,
                  idDiag: Option[Long] = None,
                  stationType: Option[Long] = None,
                  code: Option[Long] = None,
                  idCampaign : Option[Long] = None,
                  formDate: Option[DateTime] = None,
                  technicianLogin : Option[String] = None,
                  otherTechnicians : Option[String] = None,
                  participants : Option[String] = None,
                  comments: Option[String] = None,
                  formStatus: Option[Long] = None,
                  updateDate: Option[DateTime] = None,
                  updateLogin: Option[String] = None,
                  eventCode: Option[Long] = None,
                  idSurvey: Option[Long] = None,
                  link_answers: Option[Seq[AnswerWithLinks]] = None) {
  /**
   * Passes the Form's fields positionally in the primary constructor's order, so the two must stay
   * aligned. Only idSurvey and link_answers come from outside the Form.
   */
  def this(form: Form, idSurvey: Option[Long], link_answers: Option[Seq[AnswerWithLinks]]) =
    this(form.idForm, form.idDiag, form.stationType, form.code, form.idCampaign, form.formDate,
      form.technicianLogin, form.otherTechnicians, form.participants, form.comments, form.formStatus,
      form.updateDate, form.updateLogin, form.eventCode, idSurvey, link_answers)
}

object FormWithLinks {
  import ai.x.play.json.Encoders.encoder
  import DateTimeFormatUtil.datetimeFormat
  import DateTimeFormatUtil.datetimeFormatOpt
  /**
   * The macro needs an implicit Format for AnswerWithLinks in scope.
   */
  implicit val format: Format[FormWithLinks] = Jsonx.formatCaseClass[FormWithLinks]
}
