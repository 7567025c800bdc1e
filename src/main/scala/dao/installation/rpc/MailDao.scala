/*
 * Builds one mail about an installation event as JSON and publishes it to a broker queue for the
 * mail service. The companion's message turns the event fields that are set into text lines under
 * a fixed first line. RabbitMailDao opens a channel per call, declares the queue, publishes the
 * message and closes the channel.
 */
package dao.installation.rpc

import com.google.inject.ImplementedBy
import com.rabbitmq.client.AMQP
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.installation.domain.InstallationEvent
import fr.aquasys.daeau.installation.model.Installation
import fr.aquasys.rabbitmq.api.RpcServer
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.Configuration
import play.api.libs.json.{JsNull, JsObject, JsString, JsValue, Json}

/** Hands mails to the mail service, which reads them from the broker. */
@ImplementedBy(classOf[RabbitMailDao])
trait MailDao {
  def sendMail(email: String, event: InstallationEvent, installation: Installation, parameters: Seq[SieauParameters]): Unit
}

object MailDao {
  /** The durable queue the mail service consumes. */
  val MAIL_QUEUE = "mail"

  /** One mail as JSON: address, subject and text from the event and its installation, plus the parameters (the service's settings). */
  def message(email: String, event: InstallationEvent, installation: Installation, parameters: Seq[SieauParameters]): JsObject = {
    // Code and name are joined by " - ": code "A1" and name "Well" give "A1 - Well", one of them
    // alone gives just that value, and neither gives an empty string.
    val station = (installation.code.toSeq ++ installation.name.toSeq).mkString(" - ")
    // An unset value yields no line at all; a DateTime is formatted day first, and any other value
    // uses its toString.
    def line(label: String, value: Option[Any]): Option[String] = value.map {
      case d: DateTime => s"$label : ${d.toString("dd/MM/yyyy HH:mm")}"
      case v => s"$label : $v"
    }
    val body = Seq(Some(s"Installation : $station"), line("Événement n°", Some(event.number)), line("Date", event.date),
      line("Type", event.eventType), line("Commentaire", event.comment), line("Diagnostic", event.diagnostic),
      line("Échéance", event.diagnosticDeadline), line("Mis à jour par", event.updateLogin)).flatten.mkString("\n")
    // A parameter without a value is sent as JSON null rather than left out.
    Json.obj("to" -> email, "subject" -> s"Événement ${event.number} de l'installation $station", "body" -> body,
      "parameters" -> JsObject(parameters.map(p => p.parameter -> p.value.fold[JsValue](JsNull)(JsString))))
  }
}

class RabbitMailDao @Inject()(configuration: Configuration) extends MailDao {
  override def sendMail(email: String, event: InstallationEvent, installation: Installation, parameters: Seq[SieauParameters]): Unit = {
    val channel = RpcServer.connection(RpcServer.configuredUri(Some(configuration))).createChannel()
    try {
      // Declared with the same durable, non-exclusive, non-auto-delete settings on every call, so
      // the queue exists before the first publish. Declaring it with settings other than those of
      // an existing queue makes the broker refuse the call.
      channel.queueDeclare(MailDao.MAIL_QUEUE, true, false, false, null)
      // Delivery mode 2 marks the message persistent, so together with the durable queue it
      // outlives a broker restart.
      val props = new AMQP.BasicProperties.Builder().contentType("application/json").deliveryMode(2).build()
      // The empty exchange name is the default exchange, which routes to the queue named by the
      // routing key; the channel is closed even if this throws.
      channel.basicPublish("", MailDao.MAIL_QUEUE, props, MailDao.message(email, event, installation, parameters).toString.getBytes("UTF-8"))
    } finally channel.close()
  }
}
