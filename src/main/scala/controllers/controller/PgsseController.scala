/*
 * Handles JSON messages for surveys, diagnostics, campaigns, forms, dangers and actions. Each
 * public handler validates its message with a Play JSON Reads, passes the decoded values to one
 * DAO and returns the result as a JSON string. The Reads vals declared between handlers are
 * shared: userAndParams alone feeds five list and dashboard handlers. Failed validation yields
 * either ErrorUtil.getJsonError output or a logged {"error":400} object. The two export handlers
 * also build a header row, check the target path under EXPORT and hand the rows to exportRPC.
 * Every handler takes the same four parameters but reads only message.
 */
package controllers.controller

import java.nio.file.Paths
import javax.inject.{Inject, Singleton}

import scala.util.Try

import dao.pgsse.action.ActionDao
import dao.pgsse.action.ActionWithLinks
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, JsPath, JsValue, Json, Reads}
import dao.pgsse.campaign.{CampaignDao, CampaignWithLinks}
import dao.pgsse.danger.{Danger, DangerDao}
import dao.pgsse.diagnostic.{DiagnosticDao, DiagnosticWithLinks}
import dao.pgsse.form.{FormDao, FormWithLinks}
import dao.pgsse.survey.dao.SurveyDao
import dao.pgsse.survey.question.ExportParams
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import util.SearchParameters
import fr.aquasys.daeau.export.exportRPC.ExportRPC
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.utils.CommonReadUtil.idReads

/**
 * One shared instance whose only state is the injected DAOs and the immutable Reads vals, so
 * handlers carry nothing from one call to the next.
 */
@Singleton
class PgsseController @Inject()(implicit diagnosticDao: DiagnosticDao, campaignDao: CampaignDao, formDao: FormDao,
                                surveyDao: SurveyDao, logUtil: LogUtil, exportRPC: ExportRPC, dangerDao: DangerDao,
                                actionDao: ActionDao) {

  /**
   * Ignores the message entirely and serializes every survey the DAO returns.
   */
  def getAllSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(surveyDao.getAllSurvey()).toString()

  /**
   * Builds the export name as fileName + "." + exportType and accepts it only if it resolves
   * inside EXPORT. For example, "report" and "xlsx" give Some("EXPORT/report.xlsx"). "../x" and
   * "csv" normalize to "x.csv", which is outside EXPORT, so the result is None. Any exception from
   * Paths, such as an illegal character, also becomes None through Try.toOption.
   */
  private def exportFilePath(fileName: String, exportType: String): Option[String] = {
    val name = fileName + "." + exportType
    Try {
      val base = Paths.get("EXPORT").normalize()
      val target = base.resolve(name).normalize()
      // The second test rejects names that normalize to the directory itself. For example, an
      // empty fileName and exportType give ".", which resolves to EXPORT.
      target.startsWith(base) && target != base
    }.toOption.filter(identity).map(_ => "EXPORT/" + name)
  }

  /**
   * idSurvey and stationType must be present as numbers, while installationType may be absent or
   * null and then becomes None. A missing required field makes validate return JsError.
   */
  val surveyIdAndTypeAndTypeInstallation: Reads[(Long, Long, Option[Long])] = (
      (JsPath \ "idSurvey").read[Long] and
      (JsPath  \ "stationType").read[Long] and
      (JsPath \ "installationType").readNullable[Long]
    ).tupled

  /**
   * The tuple is passed in declaration order as id, station type and optional installation type.
   */
  def getSurvey(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, Long, Option[Long])](surveyIdAndTypeAndTypeInstallation).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get idSurvey, stationType or InstallationType."),
      value => Json.toJson(surveyDao.getSurvey(value._1, value._2, value._3)).toString())
  }

  /**
   * Both fields are required, and params is decoded with SearchParameters.format rather than an
   * implicit.
   */
  val userAndParams: Reads[(String, SearchParameters)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "params").read[SearchParameters](SearchParameters.format)
    ).tupled

  def getPhase1List(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SearchParameters)](userAndParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase1 list."),
      values => Json.toJson(diagnosticDao.getPhase1List(values._1, values._2)).toString())
  }

  /**
   * user, idSurvey and idCollectivity are mandatory, while idSector and idUdi may be omitted.
   */
  val diagParams: Reads[(String, Long, Long, Option[Long], Option[Long])] = (
    (JsPath \ "user").read[String] and
    (JsPath \ "idSurvey").read[Long] and
    (JsPath \ "idCollectivity").read[Long] and
    (JsPath \ "idSector").readNullable[Long] and
    (JsPath \ "idUdi").readNullable[Long]).tupled

  /**
   * Wraps the DAO's return value as {"id": …}, so the caller receives whatever identifier
   * createDiagnostic produced.
   */
  def createDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String ={
    message.validate[(String, Long, Long, Option[Long], Option[Long])](diagParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate elements to create diagnostic"),
      value => Json.obj("id" -> diagnosticDao.createDiagnostic(value._1, value._2, value._3, value._4, value._5)).toString()

    )
  }

  /**
   * idReads decodes the message to an Int, which is used directly as the diagnostic id.
   */
  def getDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int] (idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate DangerManagerParams from path."),
      idDiag => Json.toJson(diagnosticDao.getDiagnostic(idDiag)).toString())
  }

  val userAndDiags: Reads[(String, DiagnosticWithLinks)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "diagnostic").read[DiagnosticWithLinks]
    ).tupled

  /**
   * Unlike the ErrorUtil handlers, both branches produce a JsObject and toString is applied once
   * after fold. On failure the validation errors are logged as JSON and {"error":400} is returned.
   */
  def updateDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(String, DiagnosticWithLinks)](userAndDiags).fold(
      error => {
        logUtil.error("Can't parse user or diagnostic:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      value => Json.obj("update" -> diagnosticDao.updateDiagnostic(value._1, value._2))
    ).toString()

  /**
   * On success the DAO result is returned under the "delete" key. On a bad id, the error branch
   * logs and stringifies {"error":400} itself.
   */
  def deleteDiagnostic(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](idReads).fold(
      error => {
        logUtil.error("Can't parse id :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      idDiag => Json.obj("delete" -> diagnosticDao.deleteDiagnostic(idDiag)).toString()
    )

  /**
   * Reads "user" and "id", both required. Only createCampaign uses it, passing the id as the
   * second DAO argument.
   */
  val userAndIdDiag: Reads[(String, Long)] = (
      (JsPath \ "user").read[String] and
          (JsPath \ "id").read[Long]
    ).tupled

  /**
   * Returns {"id": …} holding the value from campaignDao.createCampaign.
   */
  def createCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(String, Long)](userAndIdDiag).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate elements to create diagnostic"),
      value => Json.obj("id" -> campaignDao.createCampaign(value._1, value._2)).toString())

  def getPhase1InProgress(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SearchParameters)](userAndParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase1 progress."),
      values => Json.toJson(campaignDao.getPhase1InProgress(values._1, values._2)).toString())
  }

  /**
   * The DAO yields a triple ordered (low, medium, high), and the pattern renames it into keyed
   * JSON. For example, (1, 2, 3) becomes {"high":3,"medium":2,"low":1}, so reordering the pattern
   * would swap the levels.
   */
  def getPhase2Dashboard(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SearchParameters)](userAndParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase1 progress."),
      values => diagnosticDao.getPhase2Dashboard(values._1, values._2) match {
        case (low, medium, high) => Json.obj(
          "high" -> high,
          "medium" -> medium,
          "low" -> low
        ).toString()
      })
  }

  def getCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      idCampaign => Json.toJson(campaignDao.getCampaign(idCampaign)).toString())

  val userAndCampaign: Reads[(String, CampaignWithLinks)] = (
      (JsPath \ "user").read[String] and
      (JsPath \ "campaign").read[CampaignWithLinks]
    ).tupled

  /**
   * Same shape as updateDiagnostic: validation errors are logged and {"error":400} is returned,
   * otherwise the DAO result goes under "update".
   */
  def updateCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(String, CampaignWithLinks)](userAndCampaign).fold(
      error => {
        logUtil.error("Can't parse user or diagnostic:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      value => Json.obj("update" -> campaignDao.updateCampaign(value._1, value._2))
    ).toString()

  def deleteCampaign(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](idReads).fold(
      error => {
        logUtil.error("Can't parse id :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      idCampaign => Json.obj("delete" -> campaignDao.deleteCampaign(idCampaign)).toString()
    )

  /**
   * All four fields are required, and they are passed to createCampaignForm in this order.
   */
  val campFormParams: Reads[(String, Long, Long, Long)] = (
      (JsPath \ "user").read[String] and
      (JsPath \ "idCampaign").read[Long] and
      (JsPath \ "stationType").read[Long] and
      (JsPath \ "idInstallation").read[Long]
    ).tupled

  def createCampaignForm(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(String, Long, Long, Long)](campFormParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate elements to create diagnostic"),
      value => Json.obj("id" -> campaignDao.createCampaignForm(value._1, value._2, value._3, value._4)).toString())

  def getForm(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      idForm => Json.toJson(formDao.getForm(idForm)).toString())

  val userAndForm: Reads[(String, FormWithLinks)] = (
      (JsPath \ "user").read[String] and
      (JsPath \ "form").read[FormWithLinks]
    ).tupled

  /**
   * Follows the same update pattern as diagnostics and campaigns, but delegates to formDao.
   */
  def updateForm(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[(String, FormWithLinks)](userAndForm).fold(
      error => {
        logUtil.error("Can't parse user or diagnostic:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400)
      },
      value => Json.obj("update" -> formDao.updateForm(value._1, value._2))
    ).toString()

  def deleteForm(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Int](idReads).fold(
      error => {
        logUtil.error("Can't parse id :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      idForm => Json.obj("delete" -> formDao.deleteForm(idForm)).toString()
    )

  /**
   * The path is checked before querying the survey data, so an invalid name skips the DAO call and
   * returns {"error":400}. The string returned is whatever exportRPC.generateExcelOrCsvInFile
   * reports.
   */
  def getQuestionsExport(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[ExportParams](ExportParams.format).fold(
      error => {
        logUtil.error("Can't parse params :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      params => {
        // This local headers shadows the method parameter. It lists the 14 column labels, each
        // wrapped as ExportedData(Some(label)), so the row has the same cell type as the data
        // rows.
        val headers: Seq[ExportedData] = Seq("Id enquête", "Code", "Nom de l'installation", "Commune", "Code commune",
          "Id du paragraphe", "Titre du paragraphe", "Id de la question", "Titre de la question", "Réponse de la question",
          "L'état pose-t-il problème ?", "État", "Commentaire", "Champ sandre de l'état").map(el => ExportedData(Some(el)))
        exportFilePath(params.fileName, params.exportType) match {
          case Some(path) =>
            // Prepending puts the labels as the first row, and the DAO rows follow in the order
            // returned.
            val exportData = headers +: surveyDao.getQuestionsExport(params)
            exportRPC.generateExcelOrCsvInFile(exportData, params.exportType, path)
          case None =>
            logUtil.error("Invalid export file name : " + params.fileName + "." + params.exportType)
            Json.obj("error" -> 400).toString()
        }
      }
    )

  /**
   * Differs from getQuestionsExport in two ways: it uses only params.idSurvey for the query and
   * has a shorter 10-column header without installation and commune columns.
   */
  def getQuestionExportAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[ExportParams](ExportParams.format).fold(
      error => {
        logUtil.error("Can't parse params :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      params => {
        val headers: Seq[ExportedData] = Seq("Id enquête", "Id du paragraphe", "Titre du paragraphe", "Id de la question", "Titre de la question",
          "Réponse de la question", "L'état pose-t-il problème ?", "État", "Commentaire", "Champ sandre de l'état").map(el => ExportedData(Some(el)))
        exportFilePath(params.fileName, params.exportType) match {
          case Some(path) =>
            // The header must match the column count of getAllQuestions rows, because the rows are
            // written as-is after it.
            val exportData = headers +: surveyDao.getAllQuestions(params.idSurvey)
            exportRPC.generateExcelOrCsvInFile(exportData, params.exportType, path)
          case None =>
            logUtil.error("Invalid export file name : " + params.fileName + "." + params.exportType)
            Json.obj("error" -> 400).toString()
        }
      }
    )

  def getPhase2List(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SearchParameters)](userAndParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase2 list from id."),
      values => Json.toJson(diagnosticDao.getPhase2List(values._1, values._2)).toString())
  }

  /**
   * The decoded Int is passed as the diagnostic id to dangerDao.getDangers.
   */
  def getDiagnosticDangers(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase2 diagnostic danger from id."),
      id => Json.toJson(dangerDao.getDangers(id)).toString())
  }

  /**
   * All five fields are required, so a client with nothing to delete, add or update must still
   * send an empty array for that list.
   */
  val idAddUpdateAndDeletedDanger: Reads[(String, Long, Seq[Long], Seq[Danger], Seq[Danger])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "idDiag").read[Long] and
      (JsPath \ "deletedDangers").read[Seq[Long]] and
      (JsPath \ "addedDangers").read[Seq[Danger]] and
      (JsPath \ "updatedDangers").read[Seq[Danger]]
    ).tupled

  /**
   * The tuple is passed positionally as user, diagnostic id, deleted ids, added dangers and
   * updated dangers, and the DAO result is serialized as-is.
   */
  def updateDiagnosticDangers(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, Long, Seq[Long], Seq[Danger], Seq[Danger])](idAddUpdateAndDeletedDanger).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't update phase2 diagnostic from id, deleted ids or deletedDangers."),
      value => Json.toJson(dangerDao.updateDangers(value._1, value._2, value._3, value._4, value._5)).toString())
  }

  def getDiagnosticForms(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase2 id."),
      id => Json.toJson(diagnosticDao.getDiagnosticForms(id)).toString())
  }

  /**
   * The DAO returns pairs, and each pair is reshaped into {"id": first, "type": second}. For
   * example, (5, "form") becomes {"id":5,"type":"form"}.
   */
  def getDiagnosticElements(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate user and params."),
      idDiagnostic => Json.toJson(diagnosticDao.getDiagnosticElements(idDiagnostic)
        .map(element => Json.obj("id" -> element._1, "type" -> element._2))).toString())
  }

  def getBreadcrumbData(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase2 diagnostic danger from id."),
      id => Json.toJson(diagnosticDao.getBreadcrumbData(id)).toString())
  }

  def getPhase3List(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, SearchParameters)](userAndParams).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase3 list from id."),
      values => Json.toJson(diagnosticDao.getPhase3List(values._1, values._2)).toString())
  }

  def getDiagnosticActions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[Int](idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't get phase2 diagnostic danger from id."),
      id => Json.toJson(actionDao.getActions(id)).toString())
  }

  /**
   * Here user comes last, unlike the danger Reads where it is first. The tuple order must match
   * the argument order of actionDao.updateActions.
   */
  val idAddUpdateAndDeletedActions: Reads[(Long, Seq[Long], Seq[ActionWithLinks], Seq[ActionWithLinks], String)]= (
    (JsPath \ "idDiag").read[Long] and
      (JsPath \ "deletedActions").read[Seq[Long]] and
      (JsPath \ "addedActions").read[Seq[ActionWithLinks]] and
      (JsPath \ "updatedActions").read[Seq[ActionWithLinks]] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * The deleted id, added and updated lists are all required arrays, and an empty array means no
   * change of that kind.
   */
  def updateDiagnosticActions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(Long, Seq[Long], Seq[ActionWithLinks], Seq[ActionWithLinks], String)](idAddUpdateAndDeletedActions).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't update phase3 diagnostic from id, deleted ids or updated actions or added actions or user."),
      value => Json.toJson(actionDao.updateActions(value._1, value._2, value._3, value._4, value._5)).toString())
  }

}
