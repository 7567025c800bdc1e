// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.domain.description

import java.sql.Connection

import anorm._
import anorm.JodaParameterMetaData._
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

/** inst_electricite_com: one row per installation. */
case class ElectricityCom(hasTeleManagement: Option[Boolean], teleManagementDescription: Option[String],
                          hasSupervision: Option[Boolean], supervisionDescription: Option[String],
                          communicationMode: Option[Int], transformer: Option[Int], backupDevice: Option[Int],
                          normalWorkingBackup: Option[Boolean], degradedWorkingBackup: Option[Boolean],
                          generatorLocation: Option[Boolean], variator: Option[Boolean], starter: Option[Boolean])

/** inst_acces_site: one row per installation. */
case class SiteAccess(fencedSite: Option[Boolean], fenceType: Option[Int], fenceHeight: Option[Double], fenceState: Option[Int],
                      gate: Option[Boolean], gateState: Option[Int], gateType: Option[Int], closingBrand: Option[String],
                      closingModel: Option[String], restrictionSign: Option[Boolean], signState: Option[Int],
                      keyBox: Option[Boolean], keyBoxState: Option[Int], keyHoldersDescription: Option[String])

/** inst_acces_ouvrage: one row per installation. */
case class WorkAccess(lockedAccess: Option[Boolean], differentKeys: Option[Boolean], lockType: Option[Int],
                      closingBrand: Option[String], closingModel: Option[String], antiIntrusion: Option[Boolean],
                      disconnection: Option[Int])

/** inst_securite */
case class Security(placement: Option[Int], protectionType: Option[Int])
/** inst_securite_autre */
case class OtherSecurity(protection: Option[Int], protectionState: Option[Int], nbProtection: Option[Int])
/** inst_equipements_electro */
case class ElecMecEquipment(groupName: Option[String], nominalFlow: Option[Double], hmt: Option[Double],
                            nbPumps: Option[Double], antiHammer: Option[Boolean])
/** inst_equipements_detail */
case class Equipment(equipmentCode: Option[Int], equipmentIndex: Option[Int], installationDate: Option[DateTime])
/** inst_securite_personnel */
case class StaffSafety(protectionCode: Option[Int], integrated: Option[Boolean])

/** The one-row description tables of an installation (capture, lifting, pumping, tank, treatment). */
case class InstallationDescription(electricity: Option[ElectricityCom], siteAccess: Option[SiteAccess], workAccess: Option[WorkAccess])

/** The many-row description tables of an installation; a list left out is not written. */
case class DescriptionLinks(securities: Option[Seq[Security]], otherSecurities: Option[Seq[OtherSecurity]],
                            elecMecEquipments: Option[Seq[ElecMecEquipment]], equipments: Option[Seq[Equipment]],
                            preventions: Option[Seq[Int]], staffSafeties: Option[Seq[StaffSafety]])

object InstallationDescription {
  implicit val electricityFormat: OFormat[ElectricityCom] = Json.format[ElectricityCom]
  implicit val siteAccessFormat: OFormat[SiteAccess] = Json.format[SiteAccess]
  implicit val workAccessFormat: OFormat[WorkAccess] = Json.format[WorkAccess]
  implicit val format: OFormat[InstallationDescription] = Json.format[InstallationDescription]

  /** Reads and writes a type record whose JSON is its own fields next to the description and the links. */
  def typeFormat[T, O](own: OFormat[O], apply: (O, InstallationDescription, DescriptionLinks) => T,
                       unapply: T => (O, InstallationDescription, DescriptionLinks)): OFormat[T] = OFormat(
    (js: JsValue) => for {
      o <- own.reads(js)
      d <- format.reads(js)
      l <- DescriptionLinks.format.reads(js)
    } yield apply(o, d, l),
    (t: T) => {
      val (o, d, l) = unapply(t)
      own.writes(o) ++ format.writes(d) ++ DescriptionLinks.format.writes(l)
    })
}

object DescriptionLinks {
  implicit val securityFormat: OFormat[Security] = Json.format[Security]
  implicit val otherSecurityFormat: OFormat[OtherSecurity] = Json.format[OtherSecurity]
  implicit val elecMecEquipmentFormat: OFormat[ElecMecEquipment] = Json.format[ElecMecEquipment]
  implicit val equipmentFormat: OFormat[Equipment] = Json.format[Equipment]
  implicit val staffSafetyFormat: OFormat[StaffSafety] = Json.format[StaffSafety]
  implicit val format: OFormat[DescriptionLinks] = Json.format[DescriptionLinks]

  def linksFormat[T](apply: (Int, DescriptionLinks) => T, unapply: T => (Int, DescriptionLinks)): OFormat[T] = OFormat(
    (js: JsValue) => for {
      id <- (js \ "idStation").validate[Int]
      l <- format.reads(js)
    } yield apply(id, l),
    (t: T) => {
      val (id, l) = unapply(t)
      Json.obj("idStation" -> id) ++ format.writes(l)
    })
}

/** One table of rows of an installation: the column of each field of T written, by the field's name. */
case class DescriptionTable[T](name: String, fieldColumns: Seq[(String, String)], parser: RowParser[T], params: ToParameterList[T]) {
  private val columns = fieldColumns.map(_._2)

  def get(id: Int)(implicit c: Connection): List[T] =
    SQL(s"select * from $name where codeinstallation = {id}").on("id" -> id).as(parser.*)

  private def values(row: T): List[NamedParameter] =
    params(row).flatMap(p => fieldColumns.find(_._1 == p.name).map(fc => NamedParameter(fc._2, p.value)))

  /** Replaces the rows of the installation by the ones given. */
  def set(id: Int, rows: Seq[T])(implicit c: Connection): Int = {
    SQL(s"delete from $name where codeinstallation = {id}").on("id" -> id).executeUpdate()
    rows.map { row =>
      SQL(s"insert into $name (codeinstallation, ${columns.mkString(", ")}) values ({id}, ${columns.map(column => s"{$column}").mkString(", ")})")
        .on(NamedParameter("id", id) +: values(row): _*).executeUpdate()
    }.sum
  }

  /** Updates the row of the installation, for a table of one row per installation. */
  def update(id: Int, row: T)(implicit c: Connection): Int =
    SQL(s"update $name set ${columns.map(column => s"$column = {$column}").mkString(", ")} where codeinstallation = {id}")
      .on(NamedParameter("id", id) +: values(row): _*).executeUpdate()
}

/** Reads and writes the description tables, for every type that has them. */
object InstallationDescriptionSQL {
  private val electricity = DescriptionTable[ElectricityCom]("inst_electricite_com", Seq(
    "hasTeleManagement" -> "hastelegestion", "teleManagementDescription" -> "descriptiontelegestion", "hasSupervision" -> "hassupervision", "supervisionDescription" -> "descriptionsupervision",
    "communicationMode" -> "modecommunication", "transformer" -> "transformateur", "backupDevice" -> "dispositifsecours", "normalWorkingBackup" -> "fonctionnementnormalsecours",
    "degradedWorkingBackup" -> "fonctionnementdegradesecours", "generatorLocation" -> "emplacementdispogroupe", "variator" -> "variateur", "starter" -> "demarreur"),
    Macro.parser[ElectricityCom]("hastelegestion", "descriptiontelegestion", "hassupervision", "descriptionsupervision", "modecommunication",
      "transformateur", "dispositifsecours", "fonctionnementnormalsecours", "fonctionnementdegradesecours", "emplacementdispogroupe", "variateur", "demarreur"),
    Macro.toParameters[ElectricityCom]())
  private val siteAccess = DescriptionTable[SiteAccess]("inst_acces_site", Seq(
    "fencedSite" -> "sitecloture", "fenceType" -> "typecloture", "fenceHeight" -> "hauteurcloture", "fenceState" -> "etatcloture",
    "gate" -> "portail", "gateState" -> "etatportail", "gateType" -> "typeportail", "closingBrand" -> "marquefermeture",
    "closingModel" -> "modelefermeture", "restrictionSign" -> "panneaurestrictionacces", "signState" -> "etatpanneau", "keyBox" -> "boiteacles",
    "keyBoxState" -> "etatboite", "keyHoldersDescription" -> "descriptionpossesseurbac"),
    Macro.parser[SiteAccess]("sitecloture", "typecloture", "hauteurcloture", "etatcloture", "portail", "etatportail", "typeportail",
      "marquefermeture", "modelefermeture", "panneaurestrictionacces", "etatpanneau", "boiteacles", "etatboite", "descriptionpossesseurbac"),
    Macro.toParameters[SiteAccess]())
  private val workAccess = DescriptionTable[WorkAccess]("inst_acces_ouvrage", Seq(
    "lockedAccess" -> "accesverrouille", "differentKeys" -> "clesdifferentesacces", "lockType" -> "typeverrouillage", "closingBrand" -> "marquefermeture",
    "closingModel" -> "modelefermeture", "antiIntrusion" -> "antiintrusion", "disconnection" -> "deconnexion"),
    Macro.parser[WorkAccess]("accesverrouille", "clesdifferentesacces", "typeverrouillage", "marquefermeture", "modelefermeture",
      "antiintrusion", "deconnexion"),
    Macro.toParameters[WorkAccess]())
  private val securities = DescriptionTable[Security]("inst_securite", Seq(
    "placement" -> "emplacement", "protectionType" -> "typeprotection"),
    Macro.parser[Security]("emplacement", "typeprotection"), Macro.toParameters[Security]())
  private val otherSecurities = DescriptionTable[OtherSecurity]("inst_securite_autre", Seq(
    "protection" -> "protection", "protectionState" -> "etatprotection", "nbProtection" -> "nbprotection"),
    Macro.parser[OtherSecurity]("protection", "etatprotection", "nbprotection"), Macro.toParameters[OtherSecurity]())
  private val elecMecEquipments = DescriptionTable[ElecMecEquipment]("inst_equipements_electro", Seq(
    "groupName" -> "nomgroupe", "nominalFlow" -> "debitnominal", "hmt" -> "hmt", "nbPumps" -> "nbpompes",
    "antiHammer" -> "antibelier"),
    Macro.parser[ElecMecEquipment]("nomgroupe", "debitnominal", "hmt", "nbpompes", "antibelier"), Macro.toParameters[ElecMecEquipment]())
  private val equipments = DescriptionTable[Equipment]("inst_equipements_detail", Seq(
    "equipmentCode" -> "codeequipement", "equipmentIndex" -> "indiceequipement", "installationDate" -> "dateinstallation"),
    Macro.parser[Equipment]("codeequipement", "indiceequipement", "dateinstallation"), Macro.toParameters[Equipment]())
  private val preventions = DescriptionTable[Int]("inst_preventions", Seq("value" -> "systemeprevention"),
    SqlParser.int("systemeprevention"), ToParameterList[Int](v => List(NamedParameter("value", v))))
  private val staffSafeties = DescriptionTable[StaffSafety]("inst_securite_personnel", Seq(
    "protectionCode" -> "codeprotection", "integrated" -> "integre"),
    Macro.parser[StaffSafety]("codeprotection", "integre"), Macro.toParameters[StaffSafety]())

  def get(id: Int)(implicit c: Connection): (InstallationDescription, DescriptionLinks) = (
    InstallationDescription(electricity.get(id).headOption, siteAccess.get(id).headOption, workAccess.get(id).headOption),
    DescriptionLinks(Some(securities.get(id)), Some(otherSecurities.get(id)), Some(elecMecEquipments.get(id)), Some(equipments.get(id)),
      Some(preventions.get(id)), Some(staffSafeties.get(id))))

  /** Writes the one-row tables: a part left out is removed. */
  def update(id: Int, description: InstallationDescription)(implicit c: Connection): Int =
    electricity.set(id, description.electricity.toSeq) + siteAccess.set(id, description.siteAccess.toSeq) +
      workAccess.set(id, description.workAccess.toSeq)

  /** Replaces the lists given, leaves the others. */
  def updateLinks(id: Int, links: DescriptionLinks)(implicit c: Connection): Int = Seq(
    links.securities.map(securities.set(id, _)), links.otherSecurities.map(otherSecurities.set(id, _)),
    links.elecMecEquipments.map(elecMecEquipments.set(id, _)), links.equipments.map(equipments.set(id, _)),
    links.preventions.map(preventions.set(id, _)), links.staffSafeties.map(staffSafeties.set(id, _))
  ).flatten.sum
}

/** The row of an installation in its type's own table (codeinstallation and the type's columns), with the description tables. */
case class TypeTable(name: String) {
  def exists(id: Int)(implicit c: Connection): Boolean =
    SQL(s"select count(*) from $name where codeinstallation = {id}").on("id" -> id).as(SqlParser.scalar[Int].single) > 0

  def get[O](id: Int, parser: RowParser[O])(implicit c: Connection): Option[(O, InstallationDescription, DescriptionLinks)] =
    SQL(s"select * from $name where codeinstallation = {id}").on("id" -> id).as(parser.singleOpt).map { own =>
      val (description, links) = InstallationDescriptionSQL.get(id)
      (own, description, links)
    }

  /** values: the type's own columns, each named as its column. */
  def insert(id: Int, values: Seq[NamedParameter], description: InstallationDescription, links: DescriptionLinks)(implicit c: Connection): Int = {
    val inserted = SQL(s"insert into $name (codeinstallation${values.map(", " + _.name).mkString}) values ({id}${values.map(v => s", {${v.name}}").mkString})")
      .on(NamedParameter("id", id) +: values: _*).executeUpdate()
    InstallationDescriptionSQL.update(id, description)
    InstallationDescriptionSQL.updateLinks(id, links)
    inserted
  }

  def update(id: Int, values: Seq[NamedParameter], description: InstallationDescription, links: DescriptionLinks)(implicit c: Connection): Int = {
    val updated = if (values.isEmpty) (if (exists(id)) 1 else 0) else
      SQL(s"update $name set ${values.map(v => s"${v.name} = {${v.name}}").mkString(", ")} where codeinstallation = {id}")
        .on(NamedParameter("id", id) +: values: _*).executeUpdate()
    if (updated > 0) {
      InstallationDescriptionSQL.update(id, description)
      InstallationDescriptionSQL.updateLinks(id, links)
    }
    updated
  }

  def updateLinks(id: Int, links: DescriptionLinks)(implicit c: Connection): Int = InstallationDescriptionSQL.updateLinks(id, links)
}
