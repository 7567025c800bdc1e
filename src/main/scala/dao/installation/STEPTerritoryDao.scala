package dao.installation

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormSTEPTerritoryDao
import fr.aquasys.daeau.installation.domain.territory.ParameterEmission

/**
  * Emissions and STEP statistics of a territorial unit, given by its town code. The emissions come from
  * step_emissions_territoire, one row per town, emitter type, activity, collection basin and parameter.
  */
@ImplementedBy(classOf[AnormSTEPTerritoryDao])
trait STEPTerritoryDao {
  def getArtisansEmissions(code: String, activities: Option[Seq[String]], basins: Option[Seq[Int]]): Seq[ParameterEmission]
  def getIndustriesEmissions(code: String, activities: Option[Seq[String]], basins: Option[Seq[Int]]): Seq[ParameterEmission]
  def getDomesticSubscribersEmissions(code: String): Seq[(String, Option[String], Option[Double])]
  def getSTEPTerritoryDiagnosis(code: String): Seq[(Option[String], Int)]
}
