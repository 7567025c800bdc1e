/*
 * Declares the industrial site table read, bound by default to the Anorm class. Omitted arguments
 * mean no allowed stations and empty habilitations.
 */
package dao.installationTypes.industrialSite.itf

import com.google.inject.ImplementedBy
import dao.installationTypes.industrialSite.domain.{IndustrialSiteTableInput, IndustrialSiteTableLine}

@ImplementedBy(classOf[AnormIndustrialSiteTableDao])
trait IndustrialSiteTableDao {
  def getIndustrialSitesTable(input: IndustrialSiteTableInput, allowedStations: Seq[Int] = Seq(), habilitations: String = ""):
  (Seq[IndustrialSiteTableLine], Int)
}
