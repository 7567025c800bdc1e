/*
 * An industrial site's analysis joined to the STEP it is linked to, read from a row by column name
 * and sent as JSON.
 */
package dao.installation.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** An analysis of an industrial site, with the STEP it is linked to. */
case class InstallationConventionsAnalysis(siret: Option[String], name: Option[String], analysisDate: Option[DateTime],
                                           result: Option[Double], parameterCode: Option[String], parameterLabel: Option[String],
                                           unitCode: Option[String], analysisComment: Option[String], stepCode: Option[String],
                                           stepName: Option[String])

object InstallationConventionsAnalysis {
  implicit val format: Format[InstallationConventionsAnalysis] = Json.format[InstallationConventionsAnalysis]

  val parser: RowParser[InstallationConventionsAnalysis] =
    // Every column is optional and read by name. The query must therefore alias the STEP code as
    // idstation, the STEP name as stepnom and the parameter label as libellelong.
    get[Option[String]]("siret") ~ get[Option[String]]("nom") ~ get[Option[DateTime]]("dateanalyse") ~
      get[Option[Double]]("resultat") ~ get[Option[String]]("codeparametre") ~ get[Option[String]]("libellelong") ~
      get[Option[String]]("codeunite") ~ get[Option[String]]("commentaireanalyse") ~ get[Option[String]]("idstation") ~
      get[Option[String]]("stepnom") map {
      case siret ~ name ~ date ~ result ~ parameter ~ label ~ unit ~ comment ~ stepCode ~ stepName =>
        InstallationConventionsAnalysis(siret, name, date, result, parameter, label, unit, comment, stepCode, stepName)
    }
}
