package dao.pgsse.danger

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import fr.aquasys.utils.DateTimeFormatUtil._
import play.api.libs.json.Format

/**
 * @param idDanger id of the danger
 * @param idDiag id of the diag
 * @param idStructure id of the structure
 * @param familyType id of the family type
 * @param step step
 * @param dangerType danger type
 * @param categories categories
 * @param siteType type of the site
 * @param siteCode code of the site
 * @param dangerGroup danger group
 * @param precision precision of the danger
 * @param frequency frequency of the danger
 * @param severity severity of the danger
 * @param groupRisk group risk
 * @param implementation implementation of the danger
 * @param onSiteMeasure if an on site mesure is done
 * @param followMeans follow means
 * @param monitoringFrequency monitoring frequency
 * @param monitoringContributor monitoring contributor
 * @param correctionAction correction action
 * @param detectability detectability of the danger
 * @param synthesis synthesis
 * @param creationDate creation date of the line
 * @param loginCreation login creation
 * @param updateDate update date
 * @param updateLogin update login
 */
case class Danger(
   idDanger: Option[Long] = None,
   idDiag: Option[Long] = None, // link to diag
   idStructure: Option[Long] = None, // link to structure
   familyType: Option[Long] = None, // Family type of the danger
   step: Option[Long] = None,
   dangerType: Option[Long] = None, // Type of the dangers
   categories: Option[String] = None, // Categories of the danger
   siteType: Option[Long] = None, // type of the site
   siteCode: Option[Long] = None,
   dangerGroup: Option[Long] = None, // Group of the danger
   precision: Option[String] = None, // precision of the danger
   frequency: Option[Long] = None, // Frequency
   severity: Option[Long] = None, // Severity
   groupRisk: Option[String] = None, // Group Risk
   implementation: Option[String] = None, // Implementation
   onSiteMeasure: Option[Boolean] = None, // Any onsite measure
   followMeans: Option[String] = None,
   monitoringFrequency: Option[String] = None,
   monitoringContributor: Option[String] = None,
   correctionAction: Option[String] = None,
   detectability: Option[Long] = None,
   synthesis: Option[String] = None,
   creationDate: Option[DateTime] = None, // creation date
   loginCreation: Option[String] = None, // login creation
   updateDate: Option[DateTime] = None, // last update date
   updateLogin: Option[String] = None
 )

object Danger {
  /**
   * Jsonx is used because Danger has 26 fields, more than the 22 that Play JSON's own case class
   * macros accept.
   */
  implicit val format: Format[Danger] = Jsonx.formatCaseClass[Danger]
  // columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[Danger] = {
    // Anorm positions start at 1, so position 1 is the first selected column. The query must
    // return these 26 columns in exactly this order. Most columns are Option[Long], so two swapped
    // columns of the same type still parse and quietly fill the wrong fields. A SQL NULL becomes
    // None.
    get[Option[Long]](1) ~
      get[Option[Long]](2) ~
      get[Option[Long]](3) ~
      get[Option[Long]](4) ~
      get[Option[Long]](5) ~
      get[Option[Long]](6) ~
      get[Option[String]](7) ~
      get[Option[Long]](8) ~
      get[Option[Long]](9) ~
      get[Option[Long]](10) ~
      get[Option[String]](11) ~
      get[Option[Long]](12) ~
      get[Option[Long]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[Boolean]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[Long]](21) ~
      get[Option[String]](22) ~
      get[Option[DateTime]](23) ~
      get[Option[String]](24) ~
      get[Option[DateTime]](25) ~
      get[Option[String]](26) map {
      // The binding names here are local only; what counts is the order. It must match the get
      // positions above one for one.
      case idDanger ~ idDiag ~ idStructure ~ familyType ~ step ~ dangerType ~ categories ~ siteType ~ siteCode ~ dangerGroup ~ precision ~ frequency ~ severity ~ groupRisk ~ implementation ~ onSiteMeasure ~ followMeans ~ monitoringFrequency ~ monitoringContributor ~ correctionAction ~ detectability ~ synthesis ~ creationDate ~ loginCreation ~ updateDate ~ updateLogin =>
        // The arguments are positional. Swapping two values of the same type still compiles, so
        // keep this list in step with the field order of Danger.
        Danger(
          idDanger, idDiag, idStructure, familyType, step, dangerType, categories, siteType, siteCode, dangerGroup,
          precision, frequency, severity, groupRisk, implementation, onSiteMeasure, followMeans, monitoringFrequency,
          monitoringContributor, correctionAction, detectability, synthesis, creationDate, loginCreation, updateDate, updateLogin
        )
    }
  }
}
