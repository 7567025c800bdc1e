// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.links.STEP.collectionBasins

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json, Writes}

/** A collection basin linked to a STEP (inst_step_bassins): the STEP id and the basin code the emission filters use. */
case class CollectionBasin(idStation: Int, code: Int)

object CollectionBasin {
  implicit val format: Format[CollectionBasin] = Json.format[CollectionBasin]
  val accessibilitesWrites: Writes[CollectionBasin] = format

  val parser: RowParser[CollectionBasin] = get[Int]("codeinstallation") ~ get[Int]("codebassin") map {
    case idStation ~ code => CollectionBasin(idStation, code)
  }
}
