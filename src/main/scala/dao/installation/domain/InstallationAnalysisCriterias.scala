/*
 * Criteria for reading one installation's analyses, read and written as JSON. Only id is required,
 * and every other field is None when absent.
 */
package dao.installation.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** Criteria on the analyses of one installation; both dates are inclusive bounds. */
case class InstallationAnalysisCriterias(id: Long,
                                         startDate: Option[DateTime] = None,
                                         endDate: Option[DateTime] = None,
                                         forceLoad: Option[Boolean] = None,
                                         lightMode: Option[Boolean] = None,
                                         parameterCode: Option[String] = None,
                                         group: Option[String] = None)

object InstallationAnalysisCriterias {
  implicit val format: Format[InstallationAnalysisCriterias] = Json.format[InstallationAnalysisCriterias]
}
