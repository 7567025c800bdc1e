/*
 * Holds a diagnostic record together with its optional linked campaigns, forms, documents and
 * activities, and converts it to and from JSON through a macro-derived Play format. The auxiliary
 * constructor copies the nine plain diagnostic fields from a Diagnostic and attaches the four link
 * lists.
 */
package dao.pgsse.diagnostic

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import dao.pgsse.campaign.CampaignWithStats
import fr.aquasys.utils.DateTimeFormatUtil._
import play.api.libs.json._
import org.joda.time._
import dao.pgsse.diagnostic.links.activity.DiagnosticActivity
import dao.pgsse.diagnostic.links.document.DiagnosticDoc
import dao.pgsse.form.FormWithStats

object DiagnosticWithLinks {
  /**
   * The derived format needs an implicit format in scope for every field type, including DateTime
   * and each linked element type.
   */
  implicit val format: Format[DiagnosticWithLinks] = Jsonx.formatCaseClass[DiagnosticWithLinks]
}

/**
 * Every field defaults to None, so DiagnosticWithLinks() builds an empty instance.
 */
case class DiagnosticWithLinks(idDiag: Option[Long] = None,
                               idSurvey: Option[Long] = None,
                               idContributor: Option[Long] = None,
                               idSector: Option[Long] = None,
                               idUdi: Option[Long] = None,
                               status: Option[Long] = None,
                               comment: Option[String] = None,
                               updateDate: Option[DateTime] = None,
                               updateLogin: Option[String] = None,
                               link_campaigns: Option[Seq[CampaignWithStats]] = None,
                               link_forms: Option[Seq[FormWithStats]] = None,
                               link_docs: Option[Seq[DiagnosticDoc]] = None,
                               link_activities: Option[Seq[DiagnosticActivity]] = None) {

  def this(diagnostic: Diagnostic, link_campaigns: Option[Seq[CampaignWithStats]],
            link_forms: Option[Seq[FormWithStats]],link_docs: Option[Seq[DiagnosticDoc]],
            link_activities: Option[Seq[DiagnosticActivity]]) =
    // Arguments map by position, so reordering the primary fields means updating this call too.
    this(diagnostic.idDiag, diagnostic.idSurvey, diagnostic.idContributor, diagnostic.idSector, diagnostic.idUdi,
      diagnostic.status, diagnostic.comment, diagnostic.updateDate, diagnostic.updateLogin,
      link_campaigns, link_forms, link_docs, link_activities)

}
