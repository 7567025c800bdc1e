package dao.installation.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** For one parameter of an installation: its first and last analysis dates and the number of analyses. */
case class InstallationAnalysisStats(parameterName: String, startDate: Option[DateTime], endDate: Option[DateTime], nbAnalyses: Long)

object InstallationAnalysisStats {
  implicit val format: Format[InstallationAnalysisStats] = Json.format[InstallationAnalysisStats]

  val parser: RowParser[InstallationAnalysisStats] =
    get[String]("nom") ~ get[Option[DateTime]]("datedebut") ~ get[Option[DateTime]]("datefin") ~ get[Long]("nbAnalyses") map {
      case name ~ start ~ end ~ nb => InstallationAnalysisStats(name, start, end, nb)
    }
}
