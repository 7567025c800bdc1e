/*
 * Reads, for a town code, the emissions of step_emissions_territoire summed by parameter for one
 * emitter type, and the number of STEP by reject type. The three emission methods differ only by
 * the emitter constant they give getEmissions. The domestic one also drops the filters and returns
 * tuples. getDiagnosis lives in the companion so the territory-wide DAO can run it on its own
 * connection with no town.
 */
package dao.installation.anorms

import java.sql.Connection

import anorm._
import dao.installation.STEPTerritoryDao
import fr.aquasys.daeau.installation.domain.territory.ParameterEmission
import javax.inject.Inject
import play.api.db.Database

class AnormSTEPTerritoryDao @Inject()(database: Database) extends STEPTerritoryDao {

  /** Emissions summed by parameter; activities and basins filter only when given and not empty. */
  private def getEmissions(code: String, emitterType: String, activities: Option[Seq[String]], basins: Option[Seq[Int]]): Seq[ParameterEmission] =
    database.withConnection { implicit c =>
      // An empty list is treated like None, so its clause and its parameter are both left out.
      val acts = activities.filter(_.nonEmpty)
      val bas = basins.filter(_.nonEmpty)
      // Only placeholders go into the SQL text, and the values are bound in .on. For example,
      // activities Some(Seq("A1", "B2")) with basins None give criterias " and e.codeactivite in
      // ({activities})".
      val criterias = Seq(acts.map(_ => " and e.codeactivite in ({activities})"), bas.map(_ => " and e.codebassin in ({basins})")).flatten.mkString
      SQL(s"""select e.codeparametre, p.nom, sum(e.emission) from step_emissions_territoire e
              left join analyses_parametres p on p.code = e.codeparametre
              where e.codecommune = {code} and e.typeemetteur = {emitterType} $criterias
              group by e.codeparametre, p.nom order by e.codeparametre""")
        .on(Seq[NamedParameter]("code" -> code, "emitterType" -> emitterType) ++
          acts.map(a => ("activities" -> a): NamedParameter) ++ bas.map(b => ("basins" -> b): NamedParameter): _*)
        .as(ParameterEmission.parser.*)
    }

  override def getArtisansEmissions(code: String, activities: Option[Seq[String]], basins: Option[Seq[Int]]): Seq[ParameterEmission] =
    getEmissions(code, AnormSTEPTerritoryDao.ARTISANS, activities, basins)

  override def getIndustriesEmissions(code: String, activities: Option[Seq[String]], basins: Option[Seq[Int]]): Seq[ParameterEmission] =
    getEmissions(code, AnormSTEPTerritoryDao.INDUSTRIES, activities, basins)

  override def getDomesticSubscribersEmissions(code: String): Seq[(String, Option[String], Option[Double])] =
    // Subscriber emissions are never filtered by activity or basin.
    getEmissions(code, AnormSTEPTerritoryDao.SUBSCRIBERS, None, None).map(e => (e.parameterCode, e.label, e.emission))

  override def getSTEPTerritoryDiagnosis(code: String): Seq[(Option[String], Int)] = database.withConnection { implicit c =>
    AnormSTEPTerritoryDao.getDiagnosis(Some(code))
  }
}

object AnormSTEPTerritoryDao {
  /** Emitter types of step_emissions_territoire.typeemetteur */
  val ARTISANS = "ARTISANS"
  val INDUSTRIES = "INDUSTRIES"
  val SUBSCRIBERS = "ABONNES"

  /** Number of STEP by reject type label, in one town or (None) everywhere. */
  def getDiagnosis(code: Option[String])(implicit c: Connection): Seq[(Option[String], Int)] =
    // With None the parameter is null, so the first test is true and STEP of every town are
    // counted. The varchar cast gives the null parameter a type.
    SQL"""select getSandreLabel('INSTALLATIONS.TYPEREJET', s.typerejet::integer) stat, count(*)::integer nb
          from inst_step s inner join aep_installations i on i.codeinstallation = s.codeinstallation
          where (${code}::varchar is null or i.codecommune = $code) group by stat order by stat"""
      .as((SqlParser.get[Option[String]](1) ~ SqlParser.get[Int](2)).map(SqlParser.flatten).*)
}
