/*
 * Declares the network table read, bound by default to the Anorm class. Omitted arguments mean no
 * contributor codes, no allowed stations and empty habilitations.
 */
package dao.installationTypes.network.dao

import com.google.inject.ImplementedBy
import dao.installationTypes.network.model.{NetworkTableInput, NetworkTableLine}

@ImplementedBy(classOf[AnormNetworkTableDao])
trait NetworkTableDao {

  def getNetworkTable(input: NetworkTableInput, administratorCode: Option[String] = None, operatorCode: Option[String] = None,
                      allowedStations: Seq[Int] = Seq(), habilitations: String = ""): (Seq[NetworkTableLine], Int)

}
