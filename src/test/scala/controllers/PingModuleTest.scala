/*
 * Checks through RabbitMQ that the ping route answers the JSON it was sent, wrapped under a "pong"
 * key.
 */
package controllers

import fr.aquasys.rabbitmq.api.constant.InstallationRouting
import helpers.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

class PingModuleTest {
  @Test def pingAnswersOverRabbitMQ(): Unit = {
    val reply = TestApp.rpc(InstallationRouting.INSTALLATION_PING, """{"hello":"world"}""")
    assertEquals(Json.obj("pong" -> Json.obj("hello" -> "world")), Json.parse(reply))
  }
}
