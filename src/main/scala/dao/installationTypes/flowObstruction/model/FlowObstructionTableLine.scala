/*
 * Holds one flow obstruction row for a filtered table. The Anorm parser builds it from the first
 * seven result columns by position, and the derived Play JSON format serializes it. The two
 * overrides give the filtered-table contract a hash string and a positional list of values.
 */
package dao.installationTypes.flowObstruction.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.NameEncoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser._
import play.api.libs.json.{Format}
import util.SieauFilteredTableLine

/**
 * Ligne de données d'un obstacle à l'écoulement pour affichage dans un tableau filtré
 */
case class FlowObstructionTableLine(

                                 id: Long,

                                 name: Option[String],
                                 bief: Option[String],
                                 townName: Option[String],
                                 nature: Option[String],
                                 remoteManaged: Option[Boolean],
                                 inUse: Option[Boolean]

                               ) extends SieauFilteredTableLine {

  /**
   * Drops empty fields and joins the rest with three spaces, so id 5 with only name "A" gives "5
   * A". A missing field leaves no gap.
   */
  override def hash(): String = {
    Seq(
      Some(id),
      name,
      bief,
      townName,
      nature,
      remoteManaged,
      inUse,
    ).flatten.mkString("   ")
  }

  /**
   * Unlike hash, keeps None entries, so each field keeps a fixed position in the seven-element
   * list.
   */
  override def toLight(): Seq[Option[Any]] = Seq(
    Some(id),
    name,
    bief,
    townName,
    nature,
    remoteManaged,
    inUse,
  )

}

object FlowObstructionTableLine {

  implicit val format: Format[FlowObstructionTableLine] = Jsonx.formatAuto[FlowObstructionTableLine]

  implicit val parser: RowParser[FlowObstructionTableLine] = {
      // Columns are read by position, so the query's select order must match the constructor
      // order.
      get[Long](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[Boolean]](6) ~
      get[Option[Boolean]](7) map {
      case id ~ name ~ bief ~ townName ~ nature ~ remoteManaged ~ inUse =>
        FlowObstructionTableLine(id, name, bief, townName, nature, remoteManaged, inUse)
    }
  }
}
