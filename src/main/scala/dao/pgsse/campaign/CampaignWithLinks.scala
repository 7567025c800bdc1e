/*
 * Pairs a campaign's fields with an optional list of linked forms carrying statistics, and gives
 * that combined record a JSON format; every field defaults to None.
 */
package dao.pgsse.campaign

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format
import dao.pgsse.form.FormWithStats

case class CampaignWithLinks(
  idCampaign: Option[Long] = None,
  idDiag: Option[Long] = None,
  name: Option[String] = None,
  comment: Option[String] = None,
  startDate: Option[DateTime] = None,
  endDate: Option[DateTime] = None,
  updateLogin: Option[String] = None,
  updateDate: Option[DateTime] = None,
  status: Option[Long] = None,
  stationType: Option[Long] = None,
  link_stations: Option[Seq[FormWithStats]] = None) {
  /**
   * Copies the ten Campaign fields by position, so their order here must match the primary
   * constructor's parameters; types alone would not catch swapped same-typed fields such as
   * startDate and endDate.
   */
  def this(camp:Campaign,link_stations:Option[Seq[FormWithStats]]) = this(camp.idCampaign,
    camp.idDiag,
    camp.name,
    camp.comment,
    camp.startDate,
    camp.endDate,
    camp.updateLogin,
    camp.updateDate,
    camp.status,
    camp.stationType,
    link_stations
  )
}

object CampaignWithLinks {
  implicit val format: Format[CampaignWithLinks] = Jsonx.formatCaseClass[CampaignWithLinks]
}
