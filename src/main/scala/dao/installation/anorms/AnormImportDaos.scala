/*
 * Turns a ';' separated csv description file into database writes for one installation type. Every
 * type DAO below calls the same DescriptionImport.importDescription and differs only by the list
 * of params it passes. That list's order decides which csv column feeds which param, because
 * importDescription numbers the params by their position. The Sandre codes, the operator
 * contributor type and the indexed params are put in implicit scope for the InstallationImportUtil
 * helpers, which check the file and write each table. The result is the errors found by the check,
 * or an empty list once the file is written.
 */
package dao.installation.anorms

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.installation.itf._
import domain.`import`.ImportParam
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.utils.readFileUtil.{FileData, ReadFileUtil}
import play.api.db.Database
import util.InstallationImportUtil
import util.InstallationImportUtil._

/**
 * Imports a csv description file (';' separated, one header line, then one installation a line, its code in column B). Column
 * n holds the n-th param of the type's list. Every line is checked first: if one is wrong, nothing is written and the errors
 * are answered; otherwise each line is written, in one transaction, into the tables its params name.
 */
class DescriptionImport @Inject()(database: Database, sieauParametersDao: SieauParametersDao) {

  /**
   * Every type's list starts with these params, so they always take the first columns of the file.
   */
  val commonParams: Seq[ImportParam] = installationInfos ++ installationInfos2

  val descriptionParams: Seq[ImportParam] =
    elecCom ++ accessSite ++ accessCasing ++ casingSafety ++ prevention ++ staffSafety ++ electroMecEquipment

  /**
   * Runs in one transaction, so a write that throws rolls back the lines already written. It
   * returns the errors of checkImportFile unchanged, or Nil once every line is written.
   */
  def importDescription(fileContent: String, params: Seq[ImportParam]): Seq[(String, String)] = database.withTransaction { implicit c =>
    // The dates are written as 'dd-mm-yyyy' literals.
    SQL"set local datestyle = 'ISO, DMY'".execute()
    // The column index is the param's position in the list. With params (a, b, c), c gets
    // columnIndex Some(2) and is read from the third csv column.
    implicit val indexedParams: Seq[ImportParam] = params.zipWithIndex.map { case (p, index) => p.copy(columnIndex = Some(index)) }
    implicit val sandreCodes: Seq[SandreCode] = SQL"select * from codes_sandre where nom is not null".as(SandreCode.parser.*)
    implicit val operatorCode: Option[String] = sieauParametersDao.getString("contributorTypeOperator", "SIEAU")
    // Short lines are padded with empty cells up to one cell per param, so reading any param's
    // column stays inside the line. A 2-cell line with 5 params becomes 5 cells, and the last 3
    // are FileData(None).
    val data = ReadFileUtil.readCsv(fileContent).map(_.padTo(params.length, FileData(None)))
    val errors = InstallationImportUtil.checkImportFile(data)
    if (errors.nonEmpty) errors
    else {
      data.foreach { implicit line =>
        // The installation is found by its code in column B (index 1). singleOpt gives None when
        // no row matches and throws when several rows do.
        val id = SQL"select codeinstallation from aep_installations where identifiant = ${line(1).stringValue}".as(scalar[Long].singleOpt)
        // Params with an empty table name are skipped. The others are grouped by their lowercased
        // table, so each table is handled once per line with all of its columns. The tables follow
        // the Map's order, not the order of the params.
        indexedParams.filter(_.table != "").groupBy(_.table.toLowerCase).toSeq.foreach { table =>
          table._1 match {
            case "lien_installations_intervenants" => importContributor(table, id)
            case "inst_securite" => importSecurite(table, id)
            case "inst_securite_autre" => importAccess(table, id)
            case "inst_securite_personnel" => importSecuritePersonnel(table, id)
            case "inst_equipements_electro" => importElecMecEquipment(table, id)
            // One oui/non column per equipment code (defaultValue), as for the prevention systems.
            case "inst_preventions" | "inst_equipements_detail" => importPrevention(table, id)
            // Any other table takes the generic update, and updates whose value is an empty string
            // are dropped first.
            case _ => importGeneric(getInstUpdates(table._2).filter(_._2 != ""), id, table)
          }
        }
      }
      // Nil tells the caller that no line was rejected.
      Nil
    }
  }
}

/**
 * STEP files hold the common params first, then the description params.
 */
class AnormSTEPImportDao @Inject()(descriptionImport: DescriptionImport) extends STEPImportDao {
  override def importDescriptionSTEP(fileContent: String, fileName: String): Seq[(String, String)] =
    descriptionImport.importDescription(fileContent, descriptionImport.commonParams ++ descriptionImport.descriptionParams)
}

class AnormTankImportDao @Inject()(descriptionImport: DescriptionImport) extends TankImportDao {
  override def importDescriptionTank(fileContent: String, fileName: String): Seq[(String, String)] =
    // Tank files put the equipment params between the common and the description params. Their
    // description columns therefore start later than in the other types' files.
    descriptionImport.importDescription(fileContent,
      descriptionImport.commonParams ++ equipments ++ equipments2 ++ descriptionImport.descriptionParams)
}

class AnormTreatmentImportDao @Inject()(descriptionImport: DescriptionImport) extends TreatmentImportDao {
  override def importDescriptionTreatment(fileContent: String, fileName: String): Seq[(String, String)] =
    descriptionImport.importDescription(fileContent, descriptionImport.commonParams ++ descriptionImport.descriptionParams)
}

class AnormPumpingImportDao @Inject()(descriptionImport: DescriptionImport) extends PumpingImportDao {
  override def importDescriptionPumping(fileContent: String, fileName: String): Seq[(String, String)] =
    descriptionImport.importDescription(fileContent, descriptionImport.commonParams ++ descriptionImport.descriptionParams)
}

class AnormLiftingImportDao @Inject()(descriptionImport: DescriptionImport) extends LiftingImportDao {
  override def importDescriptionLifting(fileContent: String, fileName: String): Seq[(String, String)] =
    descriptionImport.importDescription(fileContent, descriptionImport.commonParams ++ descriptionImport.descriptionParams)
}
