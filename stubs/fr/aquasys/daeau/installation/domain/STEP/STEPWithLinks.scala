// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.STEP

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.installation.links.STEP.collectionBasins.CollectionBasin
import play.api.libs.json.{Format, Json}

/** A STEP (inst_step: its installation id and its reject type) with the lists of STEPLinks. */
case class STEPWithLinks(idStation: Int, rejectType: Option[Long] = None, link_basins: Option[Seq[CollectionBasin]] = None) {
  def links: STEPLinks = STEPLinks(idStation, link_basins)
}

object STEPWithLinks {
  implicit val format: Format[STEPWithLinks] = Json.format[STEPWithLinks]

  val parser: RowParser[STEPWithLinks] = get[Int]("codeinstallation") ~ get[Option[Long]]("typerejet") map {
    case idStation ~ rejectType => STEPWithLinks(idStation, rejectType)
  }
}
