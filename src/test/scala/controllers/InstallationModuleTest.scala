/*
 * Checks the installation read route through RabbitMQ. A known id answers the installation with
 * its code, and an unknown id answers a 404 error body.
 */
package controllers

import fr.aquasys.rabbitmq.api.constant.InstallationRouting
import helpers.TestApp
import installation.InstallationFixtures
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

class InstallationModuleTest {
  @Test def installationReadAnswersOverRabbitMQ(): Unit = {
    InstallationFixtures.users()
    InstallationFixtures.installations((2090, "INST2090", 3))
    // The caller is inst_admin, whom users() makes an administrator, so the read is not refused
    // for lack of rights.
    val reply = Json.parse(TestApp.rpc(InstallationRouting.INSTALLATION_READ, """{"id":2090,"user":"inst_admin","module":"INSTALLATION"}""", "inst_admin"))
    assertEquals("INST2090", (reply \ "code").as[String])
    assertEquals(Json.obj("error" -> 404), Json.parse(TestApp.rpc(InstallationRouting.INSTALLATION_READ, """{"id":2091,"user":"inst_admin","module":"INSTALLATION"}""", "inst_admin")))
  }
}
