/*
 * Carries the user and optional filter settings for a STEP table query, with a JSON format so the
 * whole input can be read from or written to JSON.
 */
package dao.installationTypes.STEP

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Only user is required; every other field is an Option. The last three hold lists of integer ids.
 */
case class STEPTableInput(
                            user: String,
                            forceLoad: Option[Boolean],
                            previewSize: Option[Int],
                            searchValue: Option[String],
                            installationType: Option[Int],
                            city: Option[String],
                            dataOrigin: Option[Int],
                            status: Option[Int],
                            withoutCode: Option[Boolean],
                            filterIds: Option[Seq[Int]],
                            referentIds: Option[Seq[Int]],
                            operatorIds: Option[Seq[Int]]
                          )

object STEPTableInput {
  /**
   * Being implicit and in the companion object, this Format is found by Play JSON reads and writes
   * of STEPTableInput without an extra import.
   */
  implicit val format: Format[STEPTableInput] = Jsonx.formatCaseClass[STEPTableInput]
}
