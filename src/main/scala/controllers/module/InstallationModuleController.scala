/*
 * Gathers the installation, event, analysis, per-type, territory, visit and PGSSE controllers into
 * one RPC2 module whose only member, initRPC2, returns a routing table. The table pairs each
 * controller method with a routing key from InstallationRouting. Each method is turned into a
 * function value that takes a JsValue, a Map[String, Any] and two Strings and returns a String.
 * Each entry also carries an optional Class, taken with getClass from a JSON reader or an object,
 * and an AquaparcOptions slot that every entry leaves None. The injected Configuration and the
 * names InstallationRouting.INSTALLATION_RPC and RoutingStore.RPC_EXCHANGE come first in the
 * returned tuple, ahead of the table.
 */
package controllers.module

import controllers.controller.{InstallationCaptureController, InstallationController, InstallationEventController, InstallationLiftingController, InstallationNetworkController, InstallationPumpingController, InstallationSTEPController, InstallationTankController, InstallationTreatmentController, PGSSEControllerOld, TerritoryController, VisitController}
import controllers.testRabbit.TestController
import dao.installation.domain.InstallationAnalysisCriterias
import dao.installation.domain.{InstallationAnalysis, InstallationsAnalysisCriterias}
import dao.installation.domain.input.{InstallationEventInput, VisitAndInstallation}
import dao.installationTypes.borehole.controllers.InstallationBoreholeController
import dao.installationTypes.cavity.controllers.CavityController
import dao.installationTypes.flowObstruction.controllers.FlowObstructionController
import dao.installationTypes.flowObstruction.model.FlowObstruction
import dao.installationTypes.industrialSite.controllers.IndustrialSiteController
import dao.installationTypes.pollutedSoil.controllers.PollutedSoilController
import dao.installationTypes.referentials.controllers.InstallationReferentialsController
import fr.aquasys.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.SampleTank
import fr.aquasys.daeau.campaign.domain.input.CampaignInput
import fr.aquasys.daeau.cms.domain.survey.danger.CmsDangerWithLinks
import fr.aquasys.daeau.installation.domain.{InstallationEvent, InstallationWithLinks}
import fr.aquasys.daeau.installation.domain.pgsse.DangerManagerParams
import fr.aquasys.daeau.installation.model.Installation
import play.api.Configuration
import play.api.libs.json.JsValue
import fr.aquasys.rabbitmq.api.AquaparcOptions
import fr.aquasys.daeau.installation.domain.territory.EmissionByActivity
import fr.aquasys.rabbitmq.api.{RPC2, RoutingStore}
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.installation.model.InstallationType
import fr.aquasys.rabbitmq.api.constant.InstallationRouting
import fr.aquasys.utils.{CommonReadUtil, EventUtil}

/**
 * One instance per injector, built by constructor injection. The leading empty parameter list lets
 * every dependency sit in a single implicit list that the injector fills. Because they are
 * implicit, each controller and the Configuration is also available as an implicit value inside
 * the class body. Two of them have distinct types but could match the same implicit type if one
 * ever extends another, which would make the lookup ambiguous. Every controller named here must be
 * constructible by the injector. If any one cannot be built, this class cannot be built either,
 * and none of the routes listed in initRPC2 become available. Adding a routed controller means
 * adding it to this list and referencing it by its parameter name in initRPC2.
 */
@Singleton
class InstallationModuleController @Inject() ()(implicit installationController: InstallationController,
                                                installationEventController: InstallationEventController,
                                                boreholeController: InstallationBoreholeController,
                                                pumpingController: InstallationPumpingController,
                                                captureController: InstallationCaptureController,
                                                liftingController: InstallationLiftingController,
                                                STEPController: InstallationSTEPController,
                                                tankController: InstallationTankController,
                                                treatmentController: InstallationTreatmentController,
                                                networkController: InstallationNetworkController,
                                                cavityController: CavityController,
                                                industrialSiteController: IndustrialSiteController,
                                                pollutedSoilController: PollutedSoilController,
                                                flowObstructionController: FlowObstructionController,
                                                testController: TestController,
                                                installationReferentialsController: InstallationReferentialsController,
                                                territoryController: TerritoryController,
                                                visitController: VisitController,
                                                pgsseController: PGSSEControllerOld,
                                                configuration: Configuration) extends RPC2 {
  /**
   * Builds a new tuple from the injected values on each call, and the class keeps no mutable state
   * of its own. A method can join the table only if it takes exactly (JsValue, Map[String, Any],
   * String, String) and returns String; otherwise the trailing underscore fails to type-check
   * against the Seq element type. The Class slot holds the runtime class of the value named. For a
   * name used as a term, such as InstallationWithLinks or DangerManagerParams, that is the class
   * of the object itself. None marks entries with no class. Adding a route means appending one
   * four-field tuple with its InstallationRouting key.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, InstallationRouting.INSTALLATION_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (installationController.getInstallation _,                    InstallationRouting.INSTALLATION_ALL_READ,                Some(installationController.installationParamsUserReads.getClass), None),
      (installationController.getListSpecific _,                    InstallationRouting.INSTALLATION_LIST_SPECIFIC,           Some(installationController.installationParamsUserReads.getClass), None),
      (installationController.installationTable _,                  InstallationRouting.INSTALLATION_TABLE,                   Some(installationController.installationTableInputRead.getClass), None),
      (installationController.getAllInstallationWithGeoData _,      InstallationRouting.INSTALLATION_ALL_READ_GEO,            None, None),
      (installationController.getAllInstallationBssCode _,          InstallationRouting.INSTALLATION_ALL_READ_BSS_CODE,       None, None),
      (installationController.getAllInstallationWithGeoFromIdExploitation _, InstallationRouting.INSTALLATION_EXPLOITATION_READ_GEO, Some(CommonReadUtil.idReads.getClass), None),
      (installationController.getAllInstallationConventionsAnalysis _, InstallationRouting.INSTALLATION_CONVENTIONS_ALL_READ, None, None),
      (installationController.getOfflineInstallationDescriptions _, InstallationRouting.OFFLINE_INSTALLATIONS_DESCRIPTIONS_ALL_READ, Some(CommonReadUtil.userReads.getClass), None),
      (installationController.getOfflineVisits _,                   InstallationRouting.OFFLINE_CAMPAIGNS_VISIT_ALL_READ,     Some(CommonReadUtil.userReads.getClass), None),
      (installationController.getAllInstallationWithGeoOutput _,    InstallationRouting.STATION_INSTALLATION_GEO_OUTPUT,      Some(CommonReadUtil.userModuleReads.getClass), None),
      (installationController.getInstallationByIds _,               InstallationRouting.STATION_INSTALLATION_BY_IDS_READ,     Some(installationController.installationIdsReads.getClass), None),
      (installationController.getInstallationWithId _,              InstallationRouting.INSTALLATION_READ,                    Some(installationController.idAndUserRead.getClass), None),

      (installationEventController.getInstallationAllEvents _,      InstallationRouting.INSTALLATION_EVENTS_ALL_READ, None, None),
      (installationEventController.getInstallationEvents _,         InstallationRouting.INSTALLATION_EVENT_ALL_READ,  Some(InstallationEvent.idRead.getClass), None),
      (installationEventController.getInstallationEvent _,          InstallationRouting.INSTALLATION_EVENT_READ,      Some(InstallationEvent.installationEventReads.getClass), None),
      (installationEventController.updateInstallationEvent _,       InstallationRouting.INSTALLATION_EVENT_UPDATE,    Some(InstallationEvent.installationEventUpdateReads.getClass), None),
      (installationEventController.deleteInstallationEvent _,       InstallationRouting.INSTALLATION_EVENT_DELETE,    Some(InstallationEvent.installationEventReads.getClass), None),
      (installationEventController.insertInstallationEvent _,       InstallationRouting.INSTALLATION_EVENT_CREATE,    Some(InstallationEventInput.installationEventCreateReads.getClass), None),
      (installationEventController.sendByMail _,                    InstallationRouting.INSTALLATION_EVENT_SEND_BY_MAIL, Some(EventUtil.eventIdAndStationIdAndEmailRead.getClass), None),

      (installationEventController.getEventsByCampaign _,           InstallationRouting.INSTALLATION_EVENT_BY_CAMPAIGN_ALL_READ, Some(CampaignInput.idAndUserRead.getClass), None),

      (installationController.getInstallationAnalysis _,            InstallationRouting.INSTALLATION_ANALYSIS_READ,           Some(InstallationAnalysisCriterias.getClass), None),
      (installationController.getInstallationAnalysisCriterias _,   InstallationRouting.INSTALLATION_ANALYSIS_READ_CRITERIAS, Some(InstallationAnalysisCriterias.getClass), None),
      (installationController.getInstallationAnalysisByType _,      InstallationRouting.INSTALLATION_ANALYSIS_TYPE_READ,      Some(InstallationsAnalysisCriterias.getClass), None),
      (installationController.getInstallationAnalysisByIds _,       InstallationRouting.INSTALLATION_ANALYSIS_READ_BY_IDS,    Some(installationController.installationIdsReads.getClass), None),
      (installationController.createInstallationAnalysis _,         InstallationRouting.INSTALLATION_ANALYSIS_CREATE,         Some(InstallationAnalysis.installationAnalysisReads.getClass), None),
      (installationController.getInstallationAnalysisStats _,       InstallationRouting.INSTALLATION_ANALYSIS_READ_STATS,     Some(InstallationAnalysis.idRead.getClass), None),
      (installationController.getInstallationAnalysisParameters _,  InstallationRouting.INSTALLATION_ANALYSIS_READ_PARAMETERS, Some(CommonReadUtil.idsRead.getClass), None),
      (installationController.getInstallationSituation _,           InstallationRouting.INSTALLATION_SITUATION_READ,          Some(CommonReadUtil.idsRead.getClass), None),
      (installationEventController.getInstallationEventsWithAssociated _, InstallationRouting.INSTALLATION_EVENTS_ASSOCIATED_ALL_READ, Some(installationEventController.codeRead.getClass), None),

      (installationController.createInstallation _,      InstallationRouting.INSTALLATION_CREATE,              Some(InstallationWithLinks.getClass), None),
      (installationController.updateInstallation _,      InstallationRouting.INSTALLATION_UPDATE,              Some(Installation.updateInstallationRead.getClass), None),
      (installationController.updateInstallationLinks _, InstallationRouting.INSTALLATION_LINKS_UPDATE,        Some(installationController.linksRead.getClass), None),
      (installationController.deleteInstallation _,      InstallationRouting.INSTALLATION_DELETE,              Some(Installation.idRead.getClass), None),
      (installationController.updateContact _,           InstallationRouting.INSTALLATION_CONTACT_UPDATE,      Some(Installation.installationContactReads.getClass), None),
      (installationController.updateLocalisation _,      InstallationRouting.INSTALLATION_LOCALISATION_UPDATE, Some(Installation.installationLocalisationReads.getClass), None),
      (installationController.getInstallationTypes _,    InstallationRouting.INSTALLATION_TYPE_ALL_READ,       None, None),
      (installationController.updateInstallationTypes _, InstallationRouting.INSTALLATION_TYPES_UPDATE,        Some(InstallationType.getClass), None),
      (testController.testRabbit _,                      InstallationRouting.INSTALLATION_TEST_RABBITMQ,       Some(testController.testReads.getClass), None),
      (installationController.getInstallationAssociatedSite _, InstallationRouting.INSTALLATION_ASSOCIATED_SITE_ALL_READ, Some(Installation.idRead.getClass), None),

      // Borehole
      (boreholeController.getAllBoreholes _,            InstallationRouting.INSTALLATION_BOREHOLE_ALL_READ,     None, None),
      (boreholeController.boreholeTable _,              InstallationRouting.INSTALLATION_BOREHOLE_TABLE,        Some(boreholeController.boreholeTableInput.getClass), None),
      (boreholeController.getInstallationBorehole _,    InstallationRouting.INSTALLATION_BOREHOLE_READ,         Some(CommonReadUtil.idReads.getClass), None),
      (boreholeController.updateInstallationBorehole _, InstallationRouting.INSTALLATION_BOREHOLE_UPDATE,       Some(boreholeController.dataWithUser.getClass), None),
      (boreholeController.updateBoreholeLinks _,        InstallationRouting.INSTALLATION_BOREHOLE_LINKS_UPDATE, Some(boreholeController.linksRead.getClass), None),

      // Capture
      (captureController.getInstallationCapture _,    InstallationRouting.INSTALLATION_CAPTURE_READ,         Some(CommonReadUtil.idReads.getClass), None),
      (captureController.updateInstallationCapture _, InstallationRouting.INSTALLATION_CAPTURE_UPDATE,       Some(captureController.dataWithUser.getClass), None),
      (captureController.updateCaptureLinks _,        InstallationRouting.INSTALLATION_CAPTURE_LINKS_UPDATE, Some(captureController.linksRead.getClass), None),

      // Lifting
      (liftingController.getInstallationLifting _,    InstallationRouting.INSTALLATION_LIFTING_READ,         Some(CommonReadUtil.idReads.getClass), None),
      (liftingController.updateInstallationLifting _, InstallationRouting.INSTALLATION_LIFTING_UPDATE,       Some(liftingController.dataWithUser.getClass), None),
      (liftingController.updateLiftingLinks _,        InstallationRouting.INSTALLATION_LIFTING_LINKS_UPDATE, Some(liftingController.linksRead.getClass), None),

      // Pumping
      (pumpingController.getInstallationPumping _,    InstallationRouting.INSTALLATION_PUMPING_READ,         Some(CommonReadUtil.idReads.getClass), None),
      (pumpingController.updateInstallationPumping _, InstallationRouting.INSTALLATION_PUMPING_UPDATE,       Some(pumpingController.dataWithUser.getClass), None),
      (pumpingController.updatePumpingLinks _,        InstallationRouting.INSTALLATION_PUMPING_LINKS_UPDATE, Some(pumpingController.linksRead.getClass), None),

      // STEP
      (STEPController.getInstallationSTEP _,             InstallationRouting.INSTALLATION_STEP_READ,              Some(CommonReadUtil.idReads.getClass), None),
      (STEPController.updateInstallationSTEP _,          InstallationRouting.INSTALLATION_STEP_UPDATE,            Some(STEPController.dataWithUser.getClass), None),
      (STEPController.updateSTEPLinks _,                 InstallationRouting.INSTALLATION_STEP_LINKS_UPDATE,      Some(STEPController.linksRead.getClass), None),
      (STEPController.getArtisansEmissions _,            InstallationRouting.STEP_TERRITORY_ARTISANS_EMISSIONS,   Some(STEPController.emissionsReads.getClass), None),
      (STEPController.getIndustriesEmissions _,          InstallationRouting.STEP_TERRITORY_INDUSTRIES_EMISSIONS, Some(STEPController.emissionsReads.getClass), None),
      (STEPController.getDomesticSubscribersEmissions _, InstallationRouting.STEP_TERRITORY_SUBSRIBERS,           Some(CommonReadUtil.codeReads.getClass), None),
      (STEPController.getSTEPTerritoryDiagnosis _,       InstallationRouting.STEP_TERRITORY_DIAGNOSIS,            Some(CommonReadUtil.codeReads.getClass), None),
      (STEPController.getAllBasins _,                    InstallationRouting.INSTALLATION_STEP_BASIN_ALL_READ,    None, None),
      (STEPController.STEPTable _,                       InstallationRouting.INSTALLATION_STEP_TABLE,             Some(STEPController.stepTableInputRead.getClass), None),

      // Tank
      (tankController.getAllAgriTanks _,        InstallationRouting.INSTALLATION_AGRI_TANKS_ALL_READ, None, None),
      (tankController.createAgriTank _,         InstallationRouting.INSTALLATION_AGRI_TANK_CREATE,    Some(SampleTank.writer.getClass), None),
      (tankController.getInstallationTank _,    InstallationRouting.INSTALLATION_TANK_READ,           Some(CommonReadUtil.idReads.getClass), None),
      (tankController.updateInstallationTank _, InstallationRouting.INSTALLATION_TANK_UPDATE,         Some(tankController.dataWithUser.getClass), None),
      (tankController.updateTankLinks _,        InstallationRouting.INSTALLATION_TANK_LINKS_UPDATE,   Some(tankController.linksRead.getClass), None),
      (tankController.tankTable _,              InstallationRouting.INSTALLATION_TANK_TABLE,          Some(tankController.tankTableInput.getClass), None),

      // Treatment
      (treatmentController.getInstallationTreatment _,    InstallationRouting.INSTALLATION_TREATMENTS_READ,   Some(CommonReadUtil.idReads.getClass), None),
      (treatmentController.updateInstallationTreatment _, InstallationRouting.INSTALLATION_TREATMENTS_UPDATE, Some(treatmentController.dataWithUser.getClass), None),

      // Network
      (networkController.getInstallationNetwork _,    InstallationRouting.INSTALLATION_NETWORK_READ,   Some(CommonReadUtil.idReads.getClass), None),
      (networkController.updateInstallationNetwork _, InstallationRouting.INSTALLATION_NETWORK_UPDATE, Some(networkController.dataWithUser.getClass), None),
      (networkController.networkTable _,              InstallationRouting.INSTALLATION_NETWORK_TABLE,  Some(networkController.networkTableInput.getClass), None),

      (installationController.mergeInstallation _,     InstallationRouting.INSTALLATION_MERGE,                     Some(Installation.mergeRead.getClass), None),
      (installationController.changeBssCode _,         InstallationRouting.INSTALLATION_BSS_UPDATE,                Some(Installation.changeCodeRead.getClass), None),
      (installationController.getAllAAC _,             InstallationRouting.INSTALLATION_AAC_ALL_READ,              None, None),
      (installationController.getAllContributorLink _, InstallationRouting.INSTALLATION_CONTRIBUTOR_LINK_ALL_READ, None, None),

      // Cavity
      (cavityController.getCavity _, InstallationRouting.INSTALLATION_CAVITY_READ, Some(CommonReadUtil.idReads.getClass), None),

      (industrialSiteController.industrialSitesTable _,        InstallationRouting.INSTALLATION_INDUSTRIAL_SITE_TABLE,              Some(industrialSiteController.industrialSiteTableInput.getClass), None),
      (industrialSiteController.getIndustrialSite _,           InstallationRouting.INSTALLATION_INDUSTRIAL_SITE_READ,               Some(CommonReadUtil.idReads.getClass), None),
      (industrialSiteController.getIndustrialSites _,          InstallationRouting.INSTALLATION_INDUSTRIAL_SITE_ALL_READ,           None, None),
      (industrialSiteController.getIndustrialSitesDashboard _, InstallationRouting.INSTALLATION_INDUSTRIAL_SITE_ALL_READ_DASHBOARD, None, None),
      (industrialSiteController.updateIndustrialSite _,        InstallationRouting.INSTALLATION_INDUSTRIAL_SITE_UPDATE,             Some(industrialSiteController.industrialSiteUpdateRead.getClass), None),
      (industrialSiteController.createIndustrialSite _,        InstallationRouting.INSTALLATION_INDUSTRIAL_SITE_CREATE,             Some(industrialSiteController.industrialSiteRead.getClass), None),

      (pollutedSoilController.getPollutedSoil _,  InstallationRouting.INSTALLATION_POLLUTED_SOIL_READ,     Some(CommonReadUtil.idReads.getClass), None),
      (pollutedSoilController.getPollutedSoils _, InstallationRouting.INSTALLATION_POLLUTED_SOIL_ALL_READ, None, None),

      // Referentials
      (installationReferentialsController.getActivities _, InstallationRouting.INSTALLATION_ACTIVITY_ALL_READ, None, None),

      // Flow Obstruction
      (flowObstructionController.getAllFlowObstruction _, InstallationRouting.INSTALLATION_FLOW_OBSTRUCTION_ALL_READ, None, None),
      (flowObstructionController.getFlowObstruction _,    InstallationRouting.INSTALLATION_FLOW_OBSTRUCTION_READ,     Some(CommonReadUtil.idReads.getClass), None),
      (flowObstructionController.flowObstructionTable _,  InstallationRouting.INSTALLATION_FLOW_OBSTRUCTION_TABLE,    Some(flowObstructionController.flowObstructionTableInput.getClass), None),
      (flowObstructionController.updateFlowObstruction _, InstallationRouting.INSTALLATION_FLOW_OBSTRUCTION_UPDATE,   Some(FlowObstruction.getClass), None),

      // Territory
      (territoryController.getTerritoryActivities _,                        InstallationRouting.INSTALLATION_TERRITORY_ACTIVITIES_READ,              None, None),
      (territoryController.getTerritoryDiagnosis _,                         InstallationRouting.INSTALLATION_TERRITORY_DIAGNOSIS_READ,               None, None),
      (territoryController.getTerritoryPollutants _,                        InstallationRouting.INSTALLATION_TERRITORY_POLLUTANTS_READ,              None, None),
      (territoryController.getTerritoryPollutantsEmissions _,               InstallationRouting.INSTALLATION_TERRITORY_POLLUTANTS_EMISSIONS_READ,    None, None),
      (territoryController.getEmissionsByActivity _,                        InstallationRouting.INSTALLATION_EMISSIONS_ACTIVITY_READ,                Some(EmissionByActivity.codeCategActivityRead.getClass), None),
      (territoryController.getEmissionsDeclarations _,                      InstallationRouting.INSTALLATION_EMISSIONS_DECLARATIONS_READ,            Some(territoryController.emissionDeclarationRead.getClass), None),
      (territoryController.getIndustrialSiteActivityStat _,                 InstallationRouting.INSTALLATION_INDUSTRIAL_SITE_ACTIVITY_STAT_ALL_READ, None, None),
      (territoryController.getTerritorySpecificExportActivities _,           InstallationRouting.INSTALLATION_TERRITORY_SPECIFIC_EXPORT_ACTIVITIES,   None, None),
      (territoryController.getTerritorySpecificExportPollutantsEmissions _, InstallationRouting.INSTALLATION_TERRITORY_SPECIFIC_EXPORT_POLLUTANTS_EMISSIONS, None, None),
      (territoryController.getEstablishmentWithDischarges _,                InstallationRouting.INSTALLATION_TERRITORY_ESTABLISHMENT_DISCHARGES_ALL_READ, None, None),

      // Visit
      (visitController.getVisit _,                   InstallationRouting.VISIT_READ,                    Some(visitController.idInstallationAndCampaign.getClass), None),
      (visitController.updateVisit _,                InstallationRouting.VISIT_UPDATE,                  Some(visitController.dataWithIdVisitAndUser.getClass), None),
      (visitController.getInstallationVisits _,      InstallationRouting.INSTALLATION_VISIT_MODE,       Some(visitController.idInstallation.getClass), None),
      (visitController.updateVisitAndInstallation _, InstallationRouting.VISIT_AND_INSTALLATION_UPDATE, Some(VisitAndInstallation.getClass), None),

      // PGSSE
      (pgsseController.getDangerWithId _,             InstallationRouting.PGSSE_DANGER_READ,           Some(DangerManagerParams.getClass), None),
      (pgsseController.deleteDanger _,                InstallationRouting.PGSSE_DANGER_DELETE,         Some(DangerManagerParams.getClass), None),
      (pgsseController.updateDanger _,                InstallationRouting.PGSSE_DANGER_UPDATE,         Some(CmsDangerWithLinks.getClass), None),
      (pgsseController.getPGSSEDangersWithType _,     InstallationRouting.PGSSE_DANGERS_READ,          Some(CmsDangerWithLinks.getClass), None),
      (pgsseController.getPGSSEDangersWithLocation _, InstallationRouting.PGSSE_DANGERS_LOCATION_READ, Some(pgsseController.situationDateAndUserAndModuleReads.getClass), None),

      //Import Station Description
      (installationController.importStationDescription _, InstallationRouting.INSTALLATION_IMPORT_DESCRIPTION, Some(installationController.importRead.getClass), None)
    ))
}
