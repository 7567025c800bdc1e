// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.daeau.installation.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.installation.domain.InstallationWithLinks
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** One row of aep_installations. */
case class Installation(id: Long,
                        code: Option[String] = None,
                        name: Option[String] = None,
                        installationType: Option[Int] = None,
                        townCode: Option[String] = None,
                        address: Option[String] = None,
                        x: Option[Double] = None,
                        y: Option[Double] = None,
                        projection: Option[Int] = None,
                        creationDate: Option[DateTime] = None,
                        stateCode: Option[Int] = None,
                        exploitationCode: Option[Int] = None,
                        receptionDate: Option[DateTime] = None,
                        declarationNumber: Option[Double] = None,
                        floodZone: Option[Boolean] = None,
                        dataOrigin: Option[String] = None,
                        jobExecutionId: Option[Long] = None,
                        status: Option[Int] = None,
                        sectorId: Option[Long] = None,
                        contactCode: Option[Int] = None)

object Installation {
  implicit val format: Format[Installation] = Jsonx.formatCaseClass[Installation]

  val parser: RowParser[Installation] =
    get[Long]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[Int]]("typeinstallation") ~ get[Option[String]]("codecommune") ~ get[Option[String]]("adresse") ~
      get[Option[Double]]("x") ~ get[Option[Double]]("y") ~ get[Option[Int]]("typeprojection") ~
      get[Option[DateTime]]("datecreation") ~ get[Option[Int]]("codeetat") ~ get[Option[Int]]("codeexploitation") ~
      get[Option[DateTime]]("datereception") ~ get[Option[Double]]("numerodeclaration") ~ get[Option[Boolean]]("zoneinondable") ~
      get[Option[String]]("originedonnees") ~ get[Option[Long]]("jobexecutionid") ~ get[Option[Int]]("statut") ~
      get[Option[Long]]("idsecteur") ~ get[Option[Int]]("codecontact") map {
      case id ~ code ~ name ~ t ~ town ~ address ~ x ~ y ~ projection ~ creation ~ state ~ exploitation ~ reception ~
        declaration ~ flood ~ origin ~ job ~ status ~ sector ~ contact =>
        Installation(id, code, name, t, town, address, x, y, projection, creation, state, exploitation, reception,
          declaration, flood, origin, job, status, sector, contact)
    }

  val idRead: Reads[Int] = (JsPath \ "id").read[Int]

  val updateInstallationRead: Format[InstallationWithLinks] = InstallationWithLinks.format

  /** (user, installation id, contact code). */
  val installationContactReads: Reads[(String, Int, Option[Int])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "contactCode").readNullable[Int]
    ).tupled

  /** (user, installation id, x, y, projection). */
  val installationLocalisationReads: Reads[(String, Int, Double, Double, Double)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int] and
      (JsPath \ "x").read[Double] and
      (JsPath \ "y").read[Double] and
      (JsPath \ "projection").read[Double]
    ).tupled

  /** (id of the installation merged and removed, id of the installation kept, user). */
  val mergeRead: Reads[(Int, Int, String)] = (
    (JsPath \ "fromId").read[Int] and
      (JsPath \ "toId").read[Int] and
      (JsPath \ "user").read[String]
    ).tupled

  /** (installation id, new code, previous code, user). */
  val changeCodeRead: Reads[(Int, Option[String], String, String)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "newCode").readNullable[String] and
      (JsPath \ "previousCode").read[String] and
      (JsPath \ "user").read[String]
    ).tupled
}
