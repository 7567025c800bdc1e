/*
 * Reads the station links of an installation, given by its code, and maps each link to its linked
 * station's type, type name, code and id.
 */
package dao.installation.anorms

import javax.inject.Inject

import dao.installation.itf.LinkedStationDao
import dao.installation.model.LinkedStation
import fr.aquasys.daeau.station.links.stationlink.StationLinkDao
import fr.aquasys.utils.StationTypeUtil

/** The links of lien_stations read from the installation's side. */
class AnormLinkedStationDao @Inject()(stationLinkDao: StationLinkDao) extends LinkedStationDao {
  override def getStationLinks(code: String): Seq[LinkedStation] =
    stationLinkDao.get(code, StationTypeUtil.StationTypeCode(StationTypeUtil.INSTALLATION))
      .map(l => LinkedStation(l.stationLinkedType, l.typeName, l.stationLinkedCode, l.stationLinkedId))
}
