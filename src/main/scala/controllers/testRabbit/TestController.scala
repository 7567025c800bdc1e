package controllers.testRabbit

import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import javax.inject.{Inject, Singleton}
import play.api.libs.json._

/** A round trip over RabbitMQ: answers what it was sent, with the caller's user and module. */
@Singleton
class TestController @Inject()(logUtil: LogUtil) {
  val testReads: Reads[JsValue] = (JsPath \ "test").read[JsValue]

  def testRabbit(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(testReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't read the test message:\n" + JsError.toJson(error), 400),
      test => Json.obj("test" -> test, "user" -> user, "module" -> module).toString)
}
