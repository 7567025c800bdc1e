// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{Macro, RowParser, ToParameterList}
import anorm.JodaParameterMetaData._
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

/** A borehole: its row in inst_forages (fieldMode is a PIEZOMETRES.MODEGISEMENT code). */
case class Borehole(id: Int, nature: Option[Int], superficialWaterIsolation: Option[Boolean], supIsolationToVerify: Option[Boolean],
                    nonIsolatedWaterTables: Option[String], isolatedWaterTables: Option[String], isolationToVerify: Option[Boolean],
                    isolationComment: Option[String], waterTableAccompaniment: Option[Boolean], watershed: Option[String],
                    hourWaterFlow: Option[Double], yearWaterFlow: Option[Double], cementationTubing: Option[Boolean], pumpType: Option[Int],
                    zReferenceMark: Option[Double], referenceMarkComment: Option[String], arrestCode: Option[Int], arrestDate: Option[DateTime],
                    serviceDate: Option[DateTime], allowedHourWaterFlow: Option[Double], allowedYearWaterVolume: Option[Double],
                    operator: Option[Int], managementUnit: Option[String], distributionUnit: Option[String], fieldMode: Option[Int],
                    depth: Option[Double], surfaceGeology: Option[String], pumpDepth: Option[Double])

/** inst_forages_aquiferes: an aquifer the borehole reaches. */
case class BoreholeAquifer(idStation: Int, aquiferCode: Option[Int])

/** inst_forages_usages: a use of the borehole's water. */
case class BoreholeUsage(idStation: Int, usage: Option[Int])

object Borehole {
  implicit val format: OFormat[Borehole] = Jsonx.formatCaseClass[Borehole]

  /** The column of inst_forages of each field but the id (codeinstallation). */
  val columns: Seq[(String, String)] = Seq(
    "nature" -> "nature", "superficialWaterIsolation" -> "isolationeausuperficielle", "supIsolationToVerify" -> "isolationsupaverifier", "nonIsolatedWaterTables" -> "nappesnonisolees",
    "isolatedWaterTables" -> "nappesisolees", "isolationToVerify" -> "isolationaverifier", "isolationComment" -> "commentaireisolation", "waterTableAccompaniment" -> "accompagnementnappe",
    "watershed" -> "bassinversant", "hourWaterFlow" -> "debithoraire", "yearWaterFlow" -> "debitannuel", "cementationTubing" -> "cimentationtubage",
    "pumpType" -> "typepompe", "zReferenceMark" -> "zrepere", "referenceMarkComment" -> "commentairerepere", "arrestCode" -> "codearret",
    "arrestDate" -> "datearret", "serviceDate" -> "datemiseservice", "allowedHourWaterFlow" -> "debithoraireautorise", "allowedYearWaterVolume" -> "volumeannuelautorise",
    "operator" -> "exploitant", "managementUnit" -> "unitegestion", "distributionUnit" -> "unitedistribution", "fieldMode" -> "modegisement",
    "depth" -> "profondeur", "surfaceGeology" -> "geologiesurface", "pumpDepth" -> "profondeurpompe")

  val parser: RowParser[Borehole] = Macro.parser[Borehole]("codeinstallation", "nature", "isolationeausuperficielle", "isolationsupaverifier",
    "nappesnonisolees", "nappesisolees", "isolationaverifier", "commentaireisolation", "accompagnementnappe", "bassinversant", "debithoraire",
    "debitannuel", "cimentationtubage", "typepompe", "zrepere", "commentairerepere", "codearret", "datearret", "datemiseservice",
    "debithoraireautorise", "volumeannuelautorise", "exploitant", "unitegestion", "unitedistribution", "modegisement", "profondeur",
    "geologiesurface", "profondeurpompe")

  val params: ToParameterList[Borehole] = Macro.toParameters[Borehole]()
}

object BoreholeAquifer {
  implicit val format: OFormat[BoreholeAquifer] = Json.format[BoreholeAquifer]
  val parser: RowParser[BoreholeAquifer] = Macro.parser[BoreholeAquifer]("codeinstallation", "codeaquifere")
}

object BoreholeUsage {
  implicit val format: OFormat[BoreholeUsage] = Json.format[BoreholeUsage]
  val parser: RowParser[BoreholeUsage] = Macro.parser[BoreholeUsage]("codeinstallation", "codeusage")
}

/** A borehole and its aquifers and usages (a list left out is not written). */
case class BoreholeWithLinks(borehole: Borehole, aquifers: Option[Seq[BoreholeAquifer]], usages: Option[Seq[BoreholeUsage]]) {
  def id: Option[Int] = Some(borehole.id)
}

object BoreholeWithLinks {
  implicit val format: OFormat[BoreholeWithLinks] = OFormat(
    (js: JsValue) => for {
      borehole <- js.validate[Borehole]
      aquifers <- (js \ "aquifers").validateOpt[Seq[BoreholeAquifer]]
      usages <- (js \ "usages").validateOpt[Seq[BoreholeUsage]]
    } yield BoreholeWithLinks(borehole, aquifers, usages),
    (b: BoreholeWithLinks) => Json.toJsObject(b.borehole) ++ Json.obj("aquifers" -> b.aquifers, "usages" -> b.usages))
}

case class BoreholeLinks(idStation: Int, aquifers: Option[Seq[BoreholeAquifer]], usages: Option[Seq[BoreholeUsage]])

object BoreholeLinks {
  implicit val format: OFormat[BoreholeLinks] = Json.format[BoreholeLinks]
}
