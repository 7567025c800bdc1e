// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  /** A SQL timestamp literal, spliced as is after a comparison operator. */
  def getPostgreDate(date: DateTime): String = "'" + date.toString("yyyy-MM-dd HH:mm:ss.SSS") + "'::timestamp"
}
