/*
 * Exercises the PGSSE routes phase by phase: surveys, diagnostics with their campaigns and forms,
 * question exports, phase 2 dangers and phase 3 actions. reset rebuilds the fixture rows before
 * each test, so every test may change or delete rows and still start from diagnostic 1001,
 * campaign 1001 and forms 1001 and 1002. Writes are checked with count on the tables, and
 * whileInserting runs a call while another transaction holds the next key of a table.
 */
package pgsse

import helpers.TestApp
import helpers.TestApp.{call, count, whileInserting}
import org.junit.Assert._
import org.junit.{Before, Test}
import pgsse.PgsseFixture._
import play.api.libs.json.{JsArray, Json}

import scala.util.Try

/** One test per route of PgsseModuleController, through PgsseController as the application builds it. */
class PgsseControllerTest {
  /**
   * This is a JSON fragment, not a full object: the list routes splice it inside braces to filter
   * by collectivity 1001.
   */
  private val admin = """"user":"pgsse_admin","params":{"idCollectivity":1001}"""

  @Before def setUp(): Unit = reset()

  @Test def surveys(): Unit =
    assertTrue(call(ctrl.getAllSurvey, "{}").as[JsArray].value.exists(s => (s \ "description").as[String] == "Enquête"))

  @Test def survey(): Unit = {
    val survey = call(ctrl.getSurvey, """{"idSurvey":1001,"stationType":7}""")
    // The expected millis come from a Joda DateTime in the JVM's default zone, so the start date
    // is compared as local midnight.
    assertEquals(new org.joda.time.DateTime(2020, 1, 1, 0, 0).getMillis, (survey \ "startDate").as[Long])
    // Paragraphs, questions and answer values nest as link_ arrays, and the test reads the first
    // of each.
    val question = (survey \ "link_paragraphs" \ 0 \ "link_questions" \ 0)
    assertEquals("État du captage", (question \ "description").as[String])
    assertEquals("Oui", (question \ "link_questionValues" \ 0 \ "answerDescription").as[String])
  }

  @Test def phase1Home(): Unit = {
    val campaigns = call(ctrl.getPhase1InProgress, s"{$admin}")
    assertEquals(Seq(1001), campaigns.as[JsArray].value.map(c => (c \ "idCampaign").as[Int]))
    assertEquals(1, (campaigns \ 0 \ "nbValide").as[Int])
    assertEquals(1, (campaigns \ 0 \ "nbInst").as[Int])
  }

  @Test def createDiagnostic(): Unit = {
    // another transaction holds the next id until it commits
    val id = (whileInserting("insert into pgsse_diagnotics (iddiagnostic) select max(iddiagnostic) + 1 from pgsse_diagnotics")(
      call(ctrl.createDiagnostic, """{"user":"pgsse_admin","idSurvey":1001,"idCollectivity":1002,"idUdi":1001}""")) \ "id").as[Int]
    assertEquals(1, count("pgsse_diagnotics", s"iddiagnostic = $id and codeintervenant = 1002 and codeinstallation = 1001 and statut = 1"))
  }

  @Test def phase1List(): Unit = {
    val diag = call(ctrl.getPhase1List, s"{$admin}")
    // The list is compared as exact JSON, so any added or missing field fails. nbForms 2 covers
    // both forms of diagnostic 1001.
    assertEquals(Json.parse("""[{"idDiag":1001,"idContributor":1001,"idSector":1001,"idUdi":1001,"nbCampaigns":1,"nbForms":2,"nbDocuments":1,"nbActivities":1}]"""), diag)
  }

  @Test def readDiagnostic(): Unit = {
    val diag = call(ctrl.getDiagnostic, """{"id":1001}""")
    assertEquals("diag", (diag \ "comment").as[String])
    assertEquals(1001, (diag \ "link_campaigns" \ 0 \ "idCampaign").as[Int])
    // Only form 1002 is listed here, while form 1001 appears under campaign 1001 in readCampaign.
    assertEquals(Seq(1002), (diag \ "link_forms").as[JsArray].value.map(f => (f \ "idForm").as[Int]))
    assertEquals(1, (diag \ "link_forms" \ 0 \ "nbAnswered").as[Int])
    assertEquals(1, (diag \ "link_forms" \ 0 \ "nbTotal").as[Int])
    assertEquals(3, (diag \ "link_docs" \ 0 \ "lexId").as[Int])
    assertEquals(2, (diag \ "link_activities" \ 0 \ "category").as[Int])
    // Switching form 1002 to station type 7 leaves nbTotal at 1.
    TestApp.sql("update pgsse_formulaires set typestation = 7 where idformulaire = 1002")
    assertEquals(1, (call(ctrl.getDiagnostic, """{"id":1001}""") \ "link_forms" \ 0 \ "nbTotal").as[Int])
  }

  @Test def updateDiagnostic(): Unit = {
    val reply = call(ctrl.updateDiagnostic, """{"user":"pgsse_user","diagnostic":{"idDiag":1001,"idSurvey":1001,"idContributor":1001,"status":2,
      "link_forms":[{"idDiag":1001,"code":1002,"stationType":8}],"link_docs":[{"idDiagnostic":1001,"lexId":4},{"idDiagnostic":1001,"lexId":5}]}}""")
    // insert 1 + forms (1 deleted, 1 created) + docs (2 inserted; the old one went with deleteDiagnostic)
    assertEquals(Json.obj("update" -> 5), reply)
    // The body has no comment, so commentaire becomes null, and loginmaj takes the body's user.
    assertEquals(1, count("pgsse_diagnotics", "iddiagnostic = 1001 and statut = 2 and loginmaj = 'pgsse_user' and commentaire is null"))
    assertEquals(1, count("pgsse_formulaires", "iddiagnostic = 1001 and codecampagne is null and code = 1002"))
    assertEquals(2, count("pgsse_documents", "iddiagnostic = 1001"))
    assertEquals(0, count("pgsse_activites", "iddiagnostic = 1001"))
    // a link update that fails leaves the diagnostic as it was: here a new form whose id another transaction holds
    assertTrue(Try(whileInserting("insert into pgsse_formulaires (idformulaire) select max(idformulaire) + 1 from pgsse_formulaires")(
      call(ctrl.updateDiagnostic, """{"user":"pgsse_admin","diagnostic":{"idDiag":1001,"status":3,"link_forms":[{"idDiag":1001,"code":1,"stationType":8}]}}"""))).isFailure)
    assertEquals(1, count("pgsse_diagnotics", "iddiagnostic = 1001 and statut = 2 and loginmaj = 'pgsse_user'"))
    assertEquals(2, count("pgsse_documents", "iddiagnostic = 1001"))
  }

  @Test def deleteDiagnostic(): Unit = {
    // Deleting diagnostic 1001 reports 3 rows but leaves its two forms in pgsse_formulaires.
    assertEquals(Json.obj("delete" -> 3), call(ctrl.deleteDiagnostic, """{"id":1001}"""))
    assertEquals(0, count("pgsse_diagnotics", "iddiagnostic = 1001"))
    assertEquals(2, count("pgsse_formulaires", "iddiagnostic = 1001"))
  }

  @Test def createCampaign(): Unit = {
    // Here id is the diagnostic: the new campaign gets iddiagnostic 1002, status 1 and a name
    // built from its own code.
    val id = (call(ctrl.createCampaign, """{"user":"pgsse_admin","id":1002}""") \ "id").as[Int]
    assertEquals(1, count("pgsse_campagnes", s"codecampagne = $id and iddiagnostic = 1002 and libelle = 'Campagne $id' and statut = 1"))
  }

  @Test def readCampaign(): Unit = {
    val campaign = call(ctrl.getCampaign, """{"id":1001}""")
    assertEquals("Campagne 1001", (campaign \ "name").as[String])
    assertEquals(Json.parse("""[{"idDiag":1001,"idForm":1001,"code":1001,"stationType":7,"status":2,"nbAnswered":1,"nbTotal":1,"order":1}]"""),
      (campaign \ "link_stations").get)
  }

  @Test def updateCampaign(): Unit = {
    val reply = call(ctrl.updateCampaign, """{"user":"pgsse_user","campaign":{"idCampaign":1001,"idDiag":1001,"name":"Printemps","status":3,
      "link_stations":[{"code":1001,"stationType":7,"order":2},{"code":1002,"stationType":7,"order":1}]}}""")
    assertEquals(Json.obj("update" -> 5), reply)
    assertEquals(1, count("pgsse_campagnes", "codecampagne = 1001 and libelle = 'Printemps' and statut = 3 and loginmaj = 'pgsse_user'"))
    assertEquals(2, count("pgsse_campagnes_sites", "codecampagne = 1001 and iddiagnostic = 1001"))
  }

  @Test def deleteCampaign(): Unit = {
    assertEquals(Json.obj("delete" -> 1), call(ctrl.deleteCampaign, """{"id":1001}"""))
    // Deleting campaign 1001 reports 1 row and leaves one pgsse_campagnes_sites row for it.
    assertEquals(1, count("pgsse_campagnes_sites", "codecampagne = 1001"))
  }

  @Test def createCampaignForm(): Unit = {
    val id = (call(ctrl.createCampaignForm, """{"user":"pgsse_admin","idCampaign":1001,"stationType":7,"idInstallation":1001}""") \ "id").as[Int]
    // The form takes idInstallation as its code; the body gives no diagnostic, yet the form is
    // stored under 1001, the diagnostic of campaign 1001.
    assertEquals(1, count("pgsse_formulaires", s"idformulaire = $id and iddiagnostic = 1001 and code = 1001 and codecampagne = 1001"))
  }

  @Test def readForm(): Unit = {
    val form = call(ctrl.getForm, """{"id":1001}""")
    assertEquals(1001, (form \ "idSurvey").as[Int])
    assertEquals(Json.parse("""[{"idSurvey":1001,"idForm":1001,"idParagraph":1001,"idQuestion":1001,"answerBool":false,"answerLong":2,
      "answerMultiChoice":"yes","answerText":"ok","link_docs":[{"idForm":1001,"idParagraph":1001,"idQuestion":1001,"docName":"photo.jpg","description":"vue"}]}]"""),
      (form \ "link_answers").get)
  }

  @Test def updateForm(): Unit = {
    val reply = call(ctrl.updateForm, """{"user":"pgsse_user","form":{"idForm":1001,"idDiag":1001,"stationType":7,"code":1001,"idCampaign":1001,"formStatus":3,
      "link_answers":[{"idSurvey":1001,"idParagraph":1001,"answerBool":true},{"idSurvey":1001,"idParagraph":1001,"idQuestion":1001,"answerText":"r",
      "link_docs":[{"docName":"a.pdf"}]}]}}""")
    // insert 1 + answers (1 + 1 doc deleted, 2 + 1 doc inserted)
    assertEquals(Json.obj("update" -> 6), reply)
    assertEquals(1, count("pgsse_formulaires", "idformulaire = 1001 and statut = 3 and loginmaj = 'pgsse_user'"))
    // The first answer has no idQuestion, so it is stored with a null question.
    assertEquals(1, count("pgsse_reponses", "codevisite = 1001 and idquestion is null and reponseboolean"))
    assertEquals(1, count("pgsse_reponses_doc", "codevisite = 1001 and idquestion = 1001 and nomdocument = 'a.pdf'"))
  }

  @Test def deleteForm(): Unit = {
    // form, its danger, the event of campaign 1, its answer and its answer doc
    assertEquals(Json.obj("delete" -> 5), call(ctrl.deleteForm, """{"id":1001}"""))
    assertEquals(0, count("pgsse_formulaires", "idformulaire = 1001"))
    assertEquals(0, count("pgsse_dangers", "codevisite = 1001"))
  }

  @Test def exportQuestions(): Unit = {
    // The file is written under EXPORT, relative to the working directory, as fileName plus the
    // exportType extension, and the reply returns that path.
    val reply = call(ctrl.getQuestionsExport, """{"exportType":"csv","idSurvey":1001,"fileName":"pgsse_test","idsDiagnostic":[1001]}""")
    assertEquals(Json.obj("path" -> "EXPORT/pgsse_test.csv"), reply)
    // The file is read as UTF-8 because the cells hold accented text; fields are separated by
    // semicolons.
    val lines = scala.io.Source.fromFile("EXPORT/pgsse_test.csv", "UTF-8").getLines().toList
    // headers, the type-8 form of contributor 1001, then the campaign site 1001
    assertEquals(3, lines.size)
    assertEquals("1001;111;Régie de l'Est;Ambérieu;01999;1001;Ressource;1001;État du captage;Non;Oui;;;PGSSE_ETAT", lines(1))
    assertEquals("1001;INST1001;Station;Ambérieu;01999;1001;Ressource;1001;État du captage;Oui;Non;Bon;ok;PGSSE_ETAT", lines(2))
  }

  @Test def exportAllQuestions(): Unit = {
    val reply = call(ctrl.getQuestionExportAll, """{"exportType":"xlsx","idSurvey":1001,"fileName":"pgsse_all"}""")
    assertEquals(Json.obj("path" -> "EXPORT/pgsse_all.xlsx"), reply)
    val book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.File("EXPORT/pgsse_all.xlsx"))
    // Row 0 is the header, and column 4 holds the question title; row 1 holds the first question.
    assertEquals("Titre de la question", book.getSheetAt(0).getRow(0).getCell(4).getStringCellValue)
    assertEquals("État du captage", book.getSheetAt(0).getRow(1).getCell(4).getStringCellValue)
    book.close()
  }

  @Test def phase2Home(): Unit =
    // high, medium and low add up to 3, the three dangers of diagnostic 1001 read in readDangers.
    assertEquals(Json.obj("high" -> 0, "medium" -> 1, "low" -> 2), call(ctrl.getPhase2Dashboard, s"{$admin}"))

  @Test def phase2List(): Unit =
    assertEquals(Json.parse("""[{"idDiag":1001,"idContributor":1001,"idSector":1001,"idUdi":1001,"lowRisk":2,"mediumRisk":1,"highRisk":0,"residualRisk":0}]"""),
      call(ctrl.getPhase2List, s"{$admin}"))

  @Test def readDangers(): Unit = {
    val dangers = call(ctrl.getDiagnosticDangers, """{"id":1001}""").as[JsArray].value
    // The ids are sorted first, so the reply's order does not matter to this check.
    assertEquals(Seq(1001, 1002, 1003), dangers.map(d => (d \ "idDanger").as[Int]).sorted)
    assertEquals(5, (dangers.find(d => (d \ "idDanger").as[Int] == 1001).get \ "severity").as[Int])
  }

  @Test def updateDangers(): Unit = {
    // The added danger must still get a key while the next one is held. Afterwards 1002 is gone,
    // 1003 has its new severity in gravite, and the added danger records the caller as creator.
    val reply = whileInserting("insert into pgsse_dangers (iddanger) select max(iddanger) + 1 from pgsse_dangers")(
      call(ctrl.updateDiagnosticDangers, """{"user":"pgsse_user","idDiag":1001,"deletedDangers":[1002],
      "addedDangers":[{"frequency":2,"severity":3,"precision":"p"}],"updatedDangers":[{"idDanger":1003,"frequency":1,"severity":1,"onSiteMeasure":true}]}"""))
    assertEquals(Json.toJson(1), reply)
    assertEquals(0, count("pgsse_dangers", "iddanger = 1002"))
    assertEquals(1, count("pgsse_dangers", "iddanger = 1003 and gravite = 1 and mesuresurplace and loginmaj = 'pgsse_user'"))
    assertEquals(1, count("pgsse_dangers", "iddiagnostic = 1001 and precision = 'p' and logincreation = 'pgsse_user'"))
  }

  @Test def readDiagnosticForms(): Unit = {
    val forms = call(ctrl.getDiagnosticForms, """{"id":1001}""").as[JsArray].value
    assertEquals(Seq(1001, 1002), forms.map(f => (f \ "idForm").as[Int]).sorted)
  }

  @Test def diagnosticElements(): Unit =
    assertEquals(Set(Json.obj("id" -> 1001, "type" -> 7), Json.obj("id" -> 1001, "type" -> 8)),
      call(ctrl.getDiagnosticElements, """{"id":1001}""").as[JsArray].value.toSet)

  @Test def breadcrumb(): Unit = assertEquals(Json.arr(2, 3, 1, 0), call(ctrl.getBreadcrumbData, """{"id":1001}"""))

  @Test def phase3(): Unit = {
    val rows = call(ctrl.getPhase3List, s"{$admin}").as[JsArray].value
    // Exactly one 2021 row belongs to diagnostic 1001 with one creation.
    assertEquals(1, rows.count(r => (r \ "year").as[Int] == 2021 && (r \ "nbCreation").as[Int] == 1 && (r \ "idDiag").as[Int] == 1001))
  }

  @Test def readActions(): Unit = {
    val action = call(ctrl.getDiagnosticActions, """{"id":1001}""") \ 0
    assertEquals(1001, (action \ "idDanger").as[Int])
    // The first action refers to danger 1001 and carries the document plan.pdf.
    assertEquals("plan.pdf", (action \ "link_docs" \ 0 \ "docName").as[String])
  }

  @Test def updateActions(): Unit = {
    val reply = call(ctrl.updateDiagnosticActions, """{"user":"pgsse_user","idDiag":1001,"deletedActions":[],
      "addedActions":[{"risk":2,"link_docs":[{"docName":"n.pdf"}]}],"updatedActions":[{"idAction":1001,"idDiag":1001,"comment":"c","link_docs":[]}]}""")
    // the new action and its doc
    assertEquals(Json.toJson(2), reply)
    assertEquals(1, count("pgsse_actions", "idaction = 1001 and commentaires = 'c' and loginmaj = 'pgsse_user'"))
    // An empty link_docs on an updated action removes all its documents.
    assertEquals(0, count("pgsse_actions_doc", "idaction = 1001"))
    // The join finds the added risk-2 action together with its one document.
    assertEquals(1, count("pgsse_actions a join pgsse_actions_doc d on d.idaction = a.idaction", "a.iddiagnostic = 1001 and a.risque = 2"))
  }
}
