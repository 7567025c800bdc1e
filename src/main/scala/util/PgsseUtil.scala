/*
 * Builds a SQL filter suffix from optional search parameters, each present one adding its own "
 * and ..." clause; absent ones add nothing, so all-empty parameters yield an empty string.
 */
package util

import fr.aquasys.utils.StringUtil

object PgsseUtil {

  def getConditionsFromParams(params: SearchParameters): String = {
    // single quotes are doubled so the value stays inside the SQL literal
    val searchValue = StringUtil.normalize("'%" + params.search.getOrElse("").replace("'", "''") + "%'")
    // Text search matches i.nom, au.nom or ase.libelle, all normalized, as a substring.
    val searchStr = if(params.search.isDefined) {
      s" and ( ${StringUtil.normalize("i.nom")} like $searchValue or " +
        s"${StringUtil.normalize("au.nom")} like $searchValue or " +
        s"${StringUtil.normalize("ase.libelle")} like $searchValue ) "
    } else ""

    val collectivityStr = if(params.idCollectivity.isDefined)
      s" and i.codeintervenant = ${params.idCollectivity.get} "
    else ""

    val udiStr = if(params.idUdi.isDefined)
      s" and au.codeinstallation = ${params.idUdi.get} "
    else ""

    val sectorStr = if(params.idSector.isDefined)
      s" and ase.identifiant = ${params.idSector.get} "
    else ""

    // Clauses join in fixed order; e.g. only idUdi = 7 gives " and au.codeinstallation = 7 ".
    searchStr + collectivityStr + udiStr + sectorStr
  }

}
