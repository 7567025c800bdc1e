// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client._
import com.typesafe.config.ConfigFactory
import play.api.{Configuration, Logger}
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.control.NonFatal

/** The RPC runtime behind RPC and RPC2: one connection per broker URI, one channel per module queue. */
object RpcServer {
  type Handler = (JsValue, Map[String, Any], String, String) => String

  private val logger = Logger("rpc")
  private val connections = mutable.Map[String, Connection]()

  def configuredUri(configuration: Option[Configuration]): String =
    configuration.map(_.underlying).getOrElse(ConfigFactory.load()).getString("rabbitmq.uri")

  def connection(uri: String): Connection = synchronized {
    connections.get(uri).filter(_.isOpen).getOrElse {
      val factory = new ConnectionFactory()
      factory.setUri(uri)
      val created = factory.newConnection()
      connections(uri) = created
      created
    }
  }

  /** Declares the exchange and the queue, binds each routing key and answers each delivery on its replyTo queue. */
  def serve(uri: String, module: (String, String, Seq[(String, Handler)])): Unit = {
    val (queue, exchange, routes) = module
    val handlers = routes.toMap
    val channel = connection(uri).createChannel()
    channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT, true)
    channel.queueDeclare(queue, true, false, false, null)
    routes.foreach { case (key, _) => channel.queueBind(queue, exchange, key) }
    channel.basicConsume(queue, false, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val headers = Option(props.getHeaders).map(_.asScala.toMap.mapValues(v => v: Any).toMap).getOrElse(Map.empty[String, Any])
        def header(name: String): String = headers.get(name).map(_.toString).orNull
        val reply = try {
          handlers(envelope.getRoutingKey)(Json.parse(body), headers, header("module"), header("user"))
        } catch {
          case NonFatal(e) =>
            logger.error(s"Route ${envelope.getRoutingKey} on $queue failed", e)
            Json.obj("error" -> 500).toString
        }
        if (props.getReplyTo != null) {
          val replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).contentType("application/json").build()
          channel.basicPublish("", props.getReplyTo, replyProps, reply.getBytes("UTF-8"))
        }
        channel.basicAck(envelope.getDeliveryTag, false)
      }
    })
    logger.info(s"Consuming $queue on $exchange with ${routes.size} routes")
  }
}
