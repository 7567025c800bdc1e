/*
 * Checks that the test route answers its "test" object with the caller's user and module added,
 * and answers 400 when "test" is absent.
 */
package events

import controllers.testRabbit.TestController
import helpers.TestApp
import helpers.TestApp.call
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

class TestControllerTest {
  @Test def testRabbitAnswersWhatItWasSentWithTheCallersUserAndModule(): Unit = {
    val controller = TestApp.get[TestController]
    assertEquals(Json.obj("test" -> Json.obj("a" -> 1), "user" -> "evt_user", "module" -> "INSTALLATION"),
      call(controller.testRabbit, """{"test":{"a":1}}""", "evt_user"))
    assertEquals(Json.obj("error" -> 400), call(controller.testRabbit, """{"other":1}""", "evt_user"))
  }
}
