/*
 * Serializes table lines as a JSON string holding a count and a data array, where each line's
 * toLight values are rendered by stringify. It also builds an SQL condition on i.codeinstallation
 * from station filters and habilitations.
 */
package util

import fr.aquasys.utils.StringUtil
import fr.aquasys.constants.StationTypeConstants
import org.joda.time.DateTime

abstract class SieauFilteredTableLine {
  def hash(): String
  def toLight(): Seq[Option[Any]]
}

object SieauFilteredTableLine {
  def generateJson(list: Seq[SieauFilteredTableLine], searchValue: Option[String],
                   forceLoad: Option[Boolean], previewSize: Option[Int], nbElements: Int): String = {

    val finalList: Seq[SieauFilteredTableLine] = if(forceLoad.contains(true))
      list
    else
      // Without forceLoad, at most previewSize lines (5000 by default) are sent, while count still
      // reports nbElements.
      list.take(previewSize.getOrElse(5000))

    "{ \"count\": " + nbElements + ", \"data\": [" +
      finalList.map(_.toLight())
        .map(stringify)
        .mkString(",") +
      "] }"
  }

  /**
   * Strings are quoted after dropping line breaks, tabs and backslashes and escaping quotes.
   * DateTime values become epoch millis, and None becomes null.
   */
  def stringify(any: Option[Any]): Any  = {
    any match {
      case None => "null"
      case Some(str: String) =>
        "\"" + str.replace("\r\n", "").replace("\r", "").replace("\n", "").replace("\t", "")
          .replace("\\", "").replace("\"", "\\\"").replace("\u001a", "oe") + "\""
      case Some(dt: DateTime) => dt.getMillis
      case Some(obj: Any) => obj
    }
  }

  // Trailing empty values are dropped from the serialized line
  def stringify(list: Seq[Option[Any]]): String = {
    "[" + list.reverse.dropWhile(_.isEmpty).reverse.map(stringify).mkString(",") + "]"
  }

  def getCodeInstallationFilter(filteredStations: Option[Seq[Int]], allowedStations: Seq[Int], habilitations: String): Option[String] = {
    // Unless habilitations is ALL, the result is never None. Filtered Seq(1,2) with allowed
    // Seq(2,3) yields Seq(2), and no filter yields every allowed station.
    val installationsIds: Option[Seq[Int]] = habilitations match {
      case StationTypeConstants.FORBIDEN => Some(Seq[Int]())
      case StationTypeConstants.ALL => filteredStations
      case _ => filteredStations match {
        case Some(x) => Some(x.intersect(allowedStations))
        case None    => Some(allowedStations)
      }
    }

    // An empty id list gives " and false", so the query matches nothing. None adds no restriction.
    installationsIds match {
      case Some(x) if x.nonEmpty => Some(" and i.codeinstallation in (" + StringUtil.inList(x) + ")")
      case Some(_) => Some(" and false")
      case None => Some("")
    }
  }
}
