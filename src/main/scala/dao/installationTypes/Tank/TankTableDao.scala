/*
 * Declares the tank listing query, which Guice binds to AnormTankTableDao when no other binding is
 * given.
 */
package dao.installationTypes.Tank

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormTankTableDao])
trait TankTableDao {

	def getTankTable(input : TankTableInput, administratorCode : Option[String] = None, operatorCode : Option[String] = None,
					 allowedStations : Seq[Int] = Seq(), habilitations : String = ""): (Seq[TankTableLine], Int)

}
