/*
 * Holds one row of campaign data with validation and installation counts, dates and last updater,
 * read from SQL through an anorm row parser and sent as JSON through a Play Format.
 */
package dao.pgsse.campaign

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.RowParser
import org.joda.time.DateTime
import play.api.libs.json.Format
import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._

case class CampaignWithStats(idDiag: Option[Long],
                             idCampaign: Option[Long], name: Option[String], nbValide: Option[Int], nbInst: Option[Int],
                             status: Option[Long],
                             startDate: Option[DateTime], endDate: Option[DateTime], updateLogin: Option[String])

object CampaignWithStats {
  /**
   * JSON keys come from the Scala field names, such as idCampaign, not from the database column
   * names.
   */
  implicit val format: Format[CampaignWithStats] = Jsonx.formatCaseClass[CampaignWithStats]

  val parser: RowParser[CampaignWithStats] = {
    // Each column is read as an Option, so a SQL NULL gives None instead of failing the row.
    get[Option[Long]]("idDiagnostic") ~
      get[Option[Long]]("codecampagne") ~
      get[Option[String]]("libelle") ~
      get[Option[Int]]("nbvalide") ~
      get[Option[Int]]("nbInstallations") ~
      get[Option[Long]]("statut") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("loginmaj") map {
      // The destructuring order must follow the column chain: the fifth column, nbInstallations,
      // lands in nbInst.
      case idDiag ~ idCampaign ~ name ~ nbValide ~ nbInst ~  status ~ startDate ~ endDate ~ updateLogin =>
        CampaignWithStats(idDiag, idCampaign, name, nbValide, nbInst, status, startDate, endDate, updateLogin)
    }
  }
}
