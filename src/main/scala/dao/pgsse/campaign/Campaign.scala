/*
 * Holds a measurement campaign, possibly tied to a diagnostic, with every field optional. It is
 * read from SQL rows by an Anorm parser and converted to and from JSON by a generated Play format.
 * The JSON and database forms use different names for the same fields.
 */
package dao.pgsse.campaign

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import anorm.SqlParser.get
import anorm.~
import anorm.RowParser
import play.api.libs.json.Format

    /**
      *
      * Campagne de mesures / diag
      */
case class Campaign(
                     idCampaign: Option[Long] = None
                     , idDiag: Option[Long] = None
                     , name: Option[String] = None
                     , comment: Option[String] = None
                     , startDate: Option[DateTime] = None
                     , endDate: Option[DateTime] = None
                     , updateLogin: Option[String] = None
                     , updateDate: Option[DateTime] = None
                     , status: Option[Long] = None
                     , stationType: Option[Long] = None
                   )
object Campaign {

  /**
   * JSON keys follow the Scala field names, such as idCampaign and startDate, not the database
   * column names the parser reads.
   */
  implicit val format: Format[Campaign] = Jsonx.formatCaseClass[Campaign]

  val parser: RowParser[Campaign] = {
    // Each nullable column yields None when it is null. A column missing from the query fails the
    // whole row instead.
    get[Option[Long]]("codecampagne") ~
      get[Option[Long]]("idDiagnostic") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("dateDebut") ~
      get[Option[DateTime]]("dateFin") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[Long]]("statut") ~
      get[Option[Long]]("typestation") map {
      // The pattern's order must match the get chain above. The database's codecampagne fills
      // idCampaign, and statut fills status.
      case idCampaign ~ idDiag ~ name ~ comment ~ startDate ~ endDate ~ updateLogin ~ updateDate ~ status ~ stationType =>
        Campaign(idCampaign, idDiag, name, comment, startDate, endDate, updateLogin, updateDate, status, stationType)
    }
  }

}
