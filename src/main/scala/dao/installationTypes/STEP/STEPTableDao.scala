/*
 * Declares the STEP table query, which returns the matching lines with their count; Guice binds it
 * to AnormSTEPTableDao unless another binding is given.
 */
package dao.installationTypes.STEP

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormSTEPTableDao])
trait STEPTableDao{
  def getSTEPTable(input: STEPTableInput, administratorCode: Option[String] = None, operatorCode : Option[String] = None,
                   allowedStations : Seq[Int] = Seq(), habilitations: String = ""):
  (Seq[STEPTableLine], Int)
}
