package events

import controllers.testRabbit.TestController
import fr.aquasys.rabbitmq.api.constant.InstallationRouting
import helpers.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

class TestControllerTest {
  @Test def testRabbitAnswersWhatItWasSentOverRabbitMQ(): Unit = {
    assertEquals(Json.obj("test" -> Json.obj("a" -> 1), "user" -> "evt_user", "module" -> "INSTALLATION"),
      Json.parse(TestApp.rpc(InstallationRouting.INSTALLATION_TEST_RABBITMQ, """{"test":{"a":1}}""", "evt_user")))
    assertEquals("""{"error":400}""", TestApp.get[TestController].testRabbit(Json.obj("other" -> 1), Map(), "INSTALLATION", "evt_user"))
  }
}
