package dao.installation.itf

import com.google.inject.ImplementedBy
import dao.installation.anorms.AnormLinkedStationDao
import dao.installation.model.LinkedStation

@ImplementedBy(classOf[AnormLinkedStationDao])
trait LinkedStationDao {
  /** The stations linked to the installation of this code (its associated sites). */
  def getStationLinks(code: String): Seq[LinkedStation]
}
