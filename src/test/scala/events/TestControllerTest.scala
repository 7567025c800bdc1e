package events

import controllers.testRabbit.TestController
import helpers.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

class TestControllerTest {
  @Test def testRabbitAnswersWhatItWasSent(): Unit = {
    val controller = TestApp.get[TestController]
    assertEquals(Json.obj("test" -> Json.obj("a" -> 1), "user" -> "evt_user", "module" -> "INSTALLATION"),
      Json.parse(controller.testRabbit(Json.obj("test" -> Json.obj("a" -> 1)), Map(), "INSTALLATION", "evt_user")))
    assertEquals("""{"error":400}""", controller.testRabbit(Json.obj("other" -> 1), Map(), "INSTALLATION", "evt_user"))
  }
}
