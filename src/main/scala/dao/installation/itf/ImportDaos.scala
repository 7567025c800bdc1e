package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms._

/** Each import reads a description file of its installation type and answers the (code, error) of each bad line. */
@ImplementedBy(classOf[AnormSTEPImportDao])
trait STEPImportDao {
  def importDescriptionSTEP(fileContent: String, fileName: String): Seq[(String, String)]
}

@ImplementedBy(classOf[AnormTankImportDao])
trait TankImportDao {
  def importDescriptionTank(fileContent: String, fileName: String): Seq[(String, String)]
}

@ImplementedBy(classOf[AnormTreatmentImportDao])
trait TreatmentImportDao {
  def importDescriptionTreatment(fileContent: String, fileName: String): Seq[(String, String)]
}

@ImplementedBy(classOf[AnormPumpingImportDao])
trait PumpingImportDao {
  def importDescriptionPumping(fileContent: String, fileName: String): Seq[(String, String)]
}

@ImplementedBy(classOf[AnormLiftingImportDao])
trait LiftingImportDao {
  def importDescriptionLifting(fileContent: String, fileName: String): Seq[(String, String)]
}
