// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.cms.domain.survey.danger

import dao.pgsse.danger.Danger
import play.api.libs.json.{Format, Writes}

/** A danger as the danger page sends it: the JSON of a pgsse_dangers row (dao.pgsse.danger.Danger). */
case class CmsDangerWithLinks(danger: Danger)

object CmsDangerWithLinks {
  implicit val cmsDangerWithLinksFormat: Format[CmsDangerWithLinks] =
    Format(Danger.format.map(CmsDangerWithLinks(_)), Writes[CmsDangerWithLinks](d => Danger.format.writes(d.danger)))
}
