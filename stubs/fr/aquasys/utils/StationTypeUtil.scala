// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.utils

/** Station type names and their codes (lien_stations typestation). */
object StationTypeUtil {
  final val INSTALLATION = "INSTALLATION"
  final val HYDROMETRY = "HYDROMETRY"
  final val PIEZOMETRY = "PIEZOMETRY"
  final val PLUVIOMETRY = "PLUVIOMETRY"

  val StationTypeCode: Map[String, Int] = Map(PIEZOMETRY -> 1, PLUVIOMETRY -> 2, HYDROMETRY -> 4, INSTALLATION -> 7)
}
