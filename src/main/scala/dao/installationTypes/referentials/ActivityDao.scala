package dao.installationTypes.referentials

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.installation.domain.territory.Activity

/** The activity referential (activites) the industrial sites point to. */
@ImplementedBy(classOf[AnormActivityDao])
trait ActivityDao {
  def getAll: Seq[Activity]
}
