// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.constants

object StationTypeConstants {
  final val TYPE_STATION_INSTALLATION = "INSTALLATION"
  /** Answers of CommonReadUtil.getAllowedStations: no station, every station. */
  final val FORBIDEN = "FORBIDEN"
  final val ALL = "ALL"
}
