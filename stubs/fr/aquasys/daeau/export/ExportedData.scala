// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.export

/** One cell of an exported file; None is an empty cell. */
case class ExportedData(value: Option[String]) {
  def this(value: String) = this(Some(value))
}
