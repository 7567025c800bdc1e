// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.utils

import java.text.Normalizer

object StringUtil {
  private val accented = "àâäáãåçéèêëíìîïñóòôöõúùûüýÿ"
  private val plain = "aaaaaaceeeeiiiinooooouuuuyy"

  /** SQL text that lowers and strips the accents of the SQL expression given (a column or a quoted literal). */
  def normalize(sqlExpr: String): String = s"translate(lower($sqlExpr), '$accented', '$plain')"

  /** The Scala-side form of normalize: lower case without accents. */
  def normalizeString(s: String): String =
    Option(s).map(v => Normalizer.normalize(v.toLowerCase, Normalizer.Form.NFD).replaceAll("\\p{M}", "")).orNull

  /** A table line as a JSON array: the project's util.SieauFilteredTableLine.stringify. */
  def stringify(list: Seq[Option[Any]]): String = _root_.util.SieauFilteredTableLine.stringify(list)

  def inList(ids: Seq[Int]): String = ids.mkString(",")

  def inListLong(ids: Seq[Long]): String = ids.mkString(",")
}
