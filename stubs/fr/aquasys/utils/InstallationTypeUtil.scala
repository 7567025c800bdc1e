// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.utils

/** Codes of aep_installations.typeinstallation. */
object InstallationTypeUtil {
  final val BOREHOLE = 0
  final val INDUSTRIAL_SITE = 1
  final val STEP = 2
  final val TANK = 3
  final val FLOW_OBSTRUCTION = 4
  final val NETWORK = 5
  final val TREATMENT = 6
  final val PUMPING = 7
  final val LIFTING_STATION = 8
  final val CAVITY = 9
  final val POLLUTED_SOIL = 10
}
