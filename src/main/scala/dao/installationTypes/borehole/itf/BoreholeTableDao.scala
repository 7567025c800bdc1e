/*
 * Declares the borehole table read, bound by default to the Anorm class. Omitted arguments mean no
 * contributor codes, no allowed stations and empty habilitations.
 */
package dao.installationTypes.borehole.itf

import com.google.inject.ImplementedBy
import dao.installationTypes.borehole.domain.{BoreholeTableInput, BoreholeTableLine}

@ImplementedBy(classOf[AnormBoreholeTableDao])
trait BoreholeTableDao {

  def getBoreholeTable(input: BoreholeTableInput, administratorCode: Option[String] = None, operatorCode: Option[String] = None,
                       allowedStations: Seq[Int] = Seq(), habilitations: String = ""): (Seq[BoreholeTableLine], Int)

}
