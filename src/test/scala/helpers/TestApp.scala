package helpers

import java.util.UUID

import com.rabbitmq.client.AMQP
import start.Main
import fr.aquasys.rabbitmq.api.{RoutingStore, RpcServer}
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import play.api.{Application, Play}

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.reflect.ClassTag

/** The application built as Main builds it, started once for all tests, plus a caller over RabbitMQ and SQL for fixtures. */
object TestApp {
  lazy val app: Application = {
    val application = Main.buildApplication()
    Play.start(application)
    application
  }

  def get[T: ClassTag]: T = app.injector.instanceOf[T]

  def sql(statements: String*): Unit = get[Database].withConnection { c =>
    statements.foreach(s => c.createStatement().execute(s))
  }

  def count(table: String, where: String): Int = get[Database].withConnection { c =>
    val rs = c.createStatement().executeQuery(s"select count(*) from $table where $where")
    rs.next()
    rs.getInt(1)
  }

  /** Calls a route while another transaction holds an uncommitted insert, committed half a second later. */
  def whileInserting(insert: String)(route: => JsValue): JsValue = {
    val c = get[Database].getConnection(false)
    try {
      c.createStatement().execute(insert)
      val reply = Future(route)(ExecutionContext.global)
      Thread.sleep(500)
      c.commit()
      Await.result(reply, 20.seconds)
    } finally c.close()
  }

  type Route = (JsValue, Map[String, Any], String, String) => String

  /** Calls a route as the RPC server does, under the caller's user and module, and parses its reply. */
  def call(route: Route, body: String, user: String = "admin", module: String = "INSTALLATION"): JsValue =
    Json.parse(route(Json.parse(body), Map(), module, user))

  /** Publishes a message as a caller does and waits for the reply on a queue of its own. */
  def rpc(routingKey: String, body: String, user: String = "admin", module: String = "INSTALLATION"): String = {
    app
    val channel = RpcServer.connection(RpcServer.configuredUri(None)).createChannel()
    try {
      val replyQueue = channel.queueDeclare().getQueue
      val correlationId = UUID.randomUUID().toString
      val props = new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId)
        .headers(Map[String, AnyRef]("user" -> user, "module" -> module).asJava).build()
      channel.basicPublish(RoutingStore.RPC_EXCHANGE, routingKey, props, body.getBytes("UTF-8"))
      val deadline = System.currentTimeMillis() + 20000
      var reply = channel.basicGet(replyQueue, true)
      while (reply == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        reply = channel.basicGet(replyQueue, true)
      }
      assert(reply != null, s"no reply on $routingKey")
      assert(reply.getProps.getCorrelationId == correlationId)
      new String(reply.getBody, "UTF-8")
    } finally channel.close()
  }
}
