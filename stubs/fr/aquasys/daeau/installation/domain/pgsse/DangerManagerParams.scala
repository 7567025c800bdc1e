// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.pgsse

import play.api.libs.json.{Json, Reads}

/** The site whose dangers are listed (Danger.siteType, Danger.siteCode); an absent field filters nothing. */
case class DangerManagerParams(siteType: Option[Long] = None, siteCode: Option[Long] = None)

object DangerManagerParams {
  implicit val dangerManagerParamsReads: Reads[DangerManagerParams] = Json.reads[DangerManagerParams]
}
