package dao.installation.domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.installation.domain.InstallationEvent
import play.api.libs.json.{Json, OWrites}

/** An installation event with its installation's code (aep_installations.identifiant). */
case class InstallationEventOutput(event: InstallationEvent, installationCode: Option[String])

object InstallationEventOutput {
  /** The event's fields plus installationCode, in one object. */
  implicit val writes: OWrites[InstallationEventOutput] =
    OWrites(o => Json.toJsObject(o.event) ++ Json.obj("installationCode" -> o.installationCode))

  val parser: RowParser[InstallationEventOutput] =
    InstallationEvent.parser ~ get[Option[String]]("identifiant") map {
      case event ~ code => InstallationEventOutput(event, code)
    }
}
