// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.campaign.domain.input

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object CampaignInput {
  /** (campaign id, user). */
  val idAndUserRead: Reads[(Double, String)] = ((JsPath \ "id").read[Double] and (JsPath \ "user").read[String]).tupled
}
