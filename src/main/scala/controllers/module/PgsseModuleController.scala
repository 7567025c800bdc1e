/*
 * Exposes PGSSE survey, diagnostic, campaign, form, danger, action, export and breadcrumb
 * operations over RabbitMQ RPC by building the routing table that the RPC2 base class consumes.
 * The injected PgsseController supplies both the handler functions and the reader objects whose
 * classes are attached to each route. The Configuration is passed back unchanged as the first
 * element of the table. The class keeps no state of its own, and all request work happens in the
 * controller methods the table references.
 */
package controllers.module

import controllers.controller.PgsseController
import fr.aquasys.rabbitmq.api.constant.PgsseRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.aquasys.utils.CommonReadUtil
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.json.JsValue

/**
 * Marked singleton, so the injector creates one instance and the table is built around a single
 * PgsseController. Both dependencies arrive as implicits through the second parameter list.
 */
@Singleton
class PgsseModuleController @Inject()()(
  implicit pgsseController : PgsseController,
  configuration: Configuration
) extends RPC2{

  /**
   * Returns the configuration, the PGSSE_RPC name, the shared RPC exchange, and one tuple per
   * operation. Each tuple holds a handler that takes the JSON payload, a string-keyed map and two
   * strings and returns a String reply, plus the routing key that selects it, the class of the
   * reader for that input, and no AquaparcOptions. Reads, deletes and most lookups reuse the class
   * of CommonReadUtil.idReads(), composite inputs use readers defined on the controller, and both
   * export routes use the ExportParams companion's class. Adding an operation means appending a
   * tuple keyed by a PgsseRouting constant.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = (configuration, PgsseRouting.PGSSE_RPC, RoutingStore.RPC_EXCHANGE,Seq(
    (pgsseController.getAllSurvey, PgsseRouting.PGSSE_SURVEY_GET_ALL, Some(pgsseController.userAndParams.getClass), None),
    (pgsseController.getSurvey, PgsseRouting.PGSSE_SURVEY_GET, Some(pgsseController.surveyIdAndTypeAndTypeInstallation.getClass), None),
    (pgsseController.getPhase1InProgress, PgsseRouting.PGSSE_PHASE1_HOME, Some(pgsseController.userAndParams.getClass), None),
    (pgsseController.getPhase2Dashboard, PgsseRouting.PGSSE_PHASE2_HOME, Some(pgsseController.userAndParams.getClass), None),
    (pgsseController.createDiagnostic, PgsseRouting.PGSSE_DIAGNOSTIC_CREATE, Some(pgsseController.diagParams.getClass), None),
    (pgsseController.getPhase1List, PgsseRouting.PGSSE_PHASE1_GET_ALL, Some(pgsseController.userAndParams.getClass), None),
    (pgsseController.getDiagnostic, PgsseRouting.PGSSE_PHASE1_DIAGNOSTIC_READ, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.updateDiagnostic, PgsseRouting.PGSSE_PHASE1_DIAGNOSTIC_UPDATE, Some(pgsseController.userAndDiags.getClass), None),
    (pgsseController.deleteDiagnostic, PgsseRouting.PGSSE_PHASE1_DIAGNOSTIC_DELETE, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.createCampaign, PgsseRouting.PGSSE_PHASE1_CAMPAIGN_CREATE, Some(pgsseController.userAndIdDiag.getClass), None),
    (pgsseController.getCampaign, PgsseRouting.PGSSE_PHASE1_CAMPAIGN_READ, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.updateCampaign, PgsseRouting.PGSSE_PHASE1_CAMPAIGN_UPDATE, Some(pgsseController.userAndCampaign.getClass), None),
    (pgsseController.deleteCampaign, PgsseRouting.PGSSE_PHASE1_CAMPAIGN_DELETE, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.createCampaignForm, PgsseRouting.PGSSE_PHASE1_CAMPGAIGN_FORM_CREATE, Some(pgsseController.campFormParams.getClass), None),
    (pgsseController.getForm, PgsseRouting.PGSSE_PHASE1_FORM_READ, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.updateForm, PgsseRouting.PGSSE_PHASE1_FORM_UPDATE, Some(pgsseController.userAndForm.getClass), None),
    (pgsseController.deleteForm, PgsseRouting.PGSSE_PHASE1_FORM_DELETE, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.getQuestionsExport, PgsseRouting.PGSSE_EXPORT_QUESTIONS, Some(dao.pgsse.survey.question.ExportParams.getClass), None),
    (pgsseController.getQuestionExportAll, PgsseRouting.PGSSE_EXPORT_QUESTIONS_ALL, Some(dao.pgsse.survey.question.ExportParams.getClass), None),
    (pgsseController.getPhase2List, PgsseRouting.PGSSE_PHASE2_GET_ALL, Some(pgsseController.userAndParams.getClass), None),
    (pgsseController.getDiagnosticDangers, PgsseRouting.PGSSE_PHASE2_DANGERS_READ, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.updateDiagnosticDangers, PgsseRouting.PGSSE_PHASE2_DANGERS_UPDATE, Some(pgsseController.idAddUpdateAndDeletedDanger.getClass), None),
    (pgsseController.getPhase3List, PgsseRouting.PGSSE_PHASE3_GET_ALL, Some(pgsseController.userAndParams.getClass), None),
    (pgsseController.getDiagnosticActions, PgsseRouting.PGSSE_PHASE3_ACTIONS_READ, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.updateDiagnosticActions, PgsseRouting.PGSSE_PHASE3_ACTIONS_UPDATE, Some(pgsseController.idAddUpdateAndDeletedActions.getClass), None),
    (pgsseController.getDiagnosticForms, PgsseRouting.PGSSE_PHASE2_DANGERS_READ_FORM, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.getDiagnosticElements, PgsseRouting.PGSSE_DIAGNOSTIC_ELEMENTS_READ, Some(CommonReadUtil.idReads().getClass), None),
    (pgsseController.getBreadcrumbData, PgsseRouting.PGSSE_BREADCRUMB, Some(CommonReadUtil.idReads().getClass), None)
  ))

}
