/*
 * Represents one row of an industrial-site table query. The companion's anorm parser reads a
 * result row by column position and builds the case class. Each instance then supplies a search
 * hash and a flat light sequence through its SieauFilteredTableLine overrides. The companion also
 * holds a play-json Format, built with Jsonx, for IndustrialSiteTableInput.
 */
package dao.installationTypes.industrialSite.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import play.api.libs.json.Format
import util.SieauFilteredTableLine

/**
 * Every field but id is an Option, so an absent value becomes None instead of an error. The field
 * order matches the parser's columns 1 to 26.
 */
case class IndustrialSiteTableLine(
                                    id: Long,
                                    code: Option[String],
                                    siret: Option[String],
                                    name: Option[String],
                                    townCode: Option[String],
                                    townName: Option[String],
                                    staff: Option[Int],
                                    effectiveTranche: Option[Int],
                                    icpe: Option[Boolean],
                                    dischargeAgreement: Option[Boolean],
                                    x: Option[Double],
                                    y: Option[Double],
                                    projection: Option[Int],
                                    projectionLabel: Option[String],
                                    jobExecutionId: Option[Long],
                                    status: Option[Int],
                                    statusLabel: Option[String],
                                    activityCode: Option[String],
                                    activityLibelle: Option[String],
                                    activityCode2: Option[String],
                                    activityLibelle2: Option[String],
                                    activityCode3: Option[String],
                                    activityLibelle3: Option[String],
                                    activityCode4: Option[String],
                                    activityLibelle4: Option[String],
                                    internalRef: Option[String]
                                  ) extends SieauFilteredTableLine {
  /**
   * Joins only the defined values among these five fields, separated by three spaces, and skips
   * any that are None. For example, siret "A" and townName "B" with the rest None give "A   B";
   * all None gives an empty string.
   */
  override def hash(): String = List(siret, name, townName, activityLibelle, internalRef).flatten.mkString("   ")

  /**
   * Returns every field as Option[Any], with id wrapped in Some. Here internalRef comes right
   * after jobExecutionId rather than last as in the constructor, so anything reading this sequence
   * by position has to follow this order.
   */
  override def toLight(): Seq[Option[Any]] = {
    Seq(
      Some(id),
      code,
      siret,
      name,
      townCode,
      townName,
      staff,
      effectiveTranche,
      icpe,
      dischargeAgreement,
      x,
      y,
      projection,
      projectionLabel,
      jobExecutionId,
      internalRef,
      status,
      statusLabel,
      activityCode,
      activityLibelle,
      activityCode2,
      activityLibelle2,
      activityCode3,
      activityLibelle3,
      activityCode4,
      activityLibelle4
    )
  }
}

object IndustrialSiteTableLine {
  /**
   * Derives a JSON Format for IndustrialSiteTableInput from that case class's fields with Jsonx.
   * Callers get it where this companion's members are imported.
   */
  implicit val format: Format[IndustrialSiteTableInput] = Jsonx.formatCaseClass[IndustrialSiteTableInput]

  // Columns are read by position
  implicit val parser = {
    // get with an Int reads a 1-based column index, so the query must return its columns in
    // exactly this order. Column 1 is a plain Long, so a NULL there makes the row fail, while the
    // Option columns turn NULL into None.
    get[Long](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[Int]](7) ~
      get[Option[Int]](8) ~
      get[Option[Boolean]](9) ~
      get[Option[Boolean]](10) ~
      get[Option[Double]](11) ~
      get[Option[Double]](12) ~
      get[Option[Int]](13) ~
      get[Option[String]](14) ~
      get[Option[Long]](15) ~
      get[Option[Int]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) map {
      // The ~ chain nests to the left, so this pattern binds the 26 values in the same order as
      // the get calls above; internalRef comes from column 26.
      case id ~ code ~ siret ~ name ~ townCode ~ townName ~ staff ~ effectiveTranche ~ icpe ~ dischargeAgreement ~ x ~ y ~ projection ~ projectionLabel ~ jobExecutionId ~ status ~ statusLabel ~ activityCode ~ activityLibelle ~ activityCode2 ~ activityLibelle2 ~ activityCode3 ~ activityLibelle3 ~ activityCode4 ~ activityLibelle4 ~ internalRef =>
        IndustrialSiteTableLine(id, code, siret, name, townCode, townName, staff, effectiveTranche, icpe, dischargeAgreement, x, y, projection, projectionLabel, jobExecutionId, status, statusLabel, activityCode, activityLibelle, activityCode2, activityLibelle2, activityCode3, activityLibelle3, activityCode4, activityLibelle4, internalRef)
    }
  }
}
