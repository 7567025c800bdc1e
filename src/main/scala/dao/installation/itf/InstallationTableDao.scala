/*
 * Declares the paged installation table read and the offline descriptions of a user, bound by
 * default to the Anorm class. A caller that passes only the input gets no contributor codes, no
 * allowed stations and empty habilitations.
 */
package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormInstallationTableDao
import dao.installation.domain.{InstallationDescriptions, InstallationTableInput}
import dao.installation.domain.output.InstallationTableLine

@ImplementedBy(classOf[AnormInstallationTableDao])
trait InstallationTableDao {
  def getInstallationTable(input: InstallationTableInput, administratorCode: Option[String] = None, operatorCode: Option[String] = None,
                           allowedStations: Seq[Int] = Seq(), habilitations: String = ""): (Seq[InstallationTableLine], Int)

  def getOfflineInstallationDescriptions(user: String): InstallationDescriptions
}
