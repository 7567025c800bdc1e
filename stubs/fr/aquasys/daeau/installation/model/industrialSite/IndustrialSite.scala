// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.model.industrialSite

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** An industrial site (inst_sites_indus): the installation id and the columns of the industrial-site table view. */
case class IndustrialSite(id: Option[Int] = None,
                          siret: Option[String] = None,
                          staff: Option[Int] = None,
                          effectiveTranche: Option[Int] = None,
                          icpe: Option[Boolean] = None,
                          dischargeAgreement: Option[Boolean] = None,
                          activityCode: Option[String] = None,
                          activityCode2: Option[String] = None,
                          activityCode3: Option[String] = None,
                          activityCode4: Option[String] = None)

object IndustrialSite {
  implicit val format: Format[IndustrialSite] = Json.format[IndustrialSite]

  val parser: RowParser[IndustrialSite] =
    get[Option[Int]]("codeinstallation") ~ get[Option[String]]("siret") ~ get[Option[Int]]("effectif") ~
      get[Option[Int]]("trancheeffectif") ~ get[Option[Boolean]]("icpe") ~ get[Option[Boolean]]("conventionrejet") ~
      get[Option[String]]("codeactivite") ~ get[Option[String]]("codeactivite2") ~ get[Option[String]]("codeactivite3") ~
      get[Option[String]]("codeactivite4") map {
      case id ~ siret ~ staff ~ tranche ~ icpe ~ discharge ~ act1 ~ act2 ~ act3 ~ act4 =>
        IndustrialSite(id, siret, staff, tranche, icpe, discharge, act1, act2, act3, act4)
    }
}
