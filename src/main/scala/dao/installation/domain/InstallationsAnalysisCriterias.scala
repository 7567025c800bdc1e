/*
 * Criteria for reading the analyses of every installation of a type, as JSON. Each field is
 * optional and None when absent.
 */
package dao.installation.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** Criteria on the analyses of every installation of a type. */
case class InstallationsAnalysisCriterias(startDate: Option[DateTime] = None,
                                          endDate: Option[DateTime] = None,
                                          installationType: Option[Int] = None,
                                          parameters: Option[Seq[String]] = None,
                                          forceLoad: Option[Boolean] = None)

object InstallationsAnalysisCriterias {
  implicit val format: Format[InstallationsAnalysisCriterias] = Json.format[InstallationsAnalysisCriterias]
}
