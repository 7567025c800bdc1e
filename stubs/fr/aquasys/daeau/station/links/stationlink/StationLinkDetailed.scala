// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.station.links.stationlink

/**
 * A row of lien_stations seen from its station (type, code): the linked station's type, code and id.
 * typeName is the linked type's name in lower case ("installation", "piezometry", "hydrometry", "pluviometry").
 */
case class StationLinkDetailed(stationType: Int,
                               stationCode: String,
                               stationLinkedType: Int,
                               typeName: String,
                               stationLinkedCode: String,
                               stationLinkedId: Long)
