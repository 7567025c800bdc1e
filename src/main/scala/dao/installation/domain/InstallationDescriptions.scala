package dao.installation.domain

import dao.installation.domain.output.InstallationTableLine
import play.api.libs.json.Json

/** What a user takes offline: the installations he has rights on, as table lines. */
case class InstallationDescriptions(installations: Seq[InstallationTableLine])

object InstallationDescriptions {
  def toJsonObjString(descriptions: InstallationDescriptions): String =
    Json.obj("installations" -> descriptions.installations).toString
}
