/*
 * Answers installation ping requests over RabbitMQ RPC by routing a single key to PingUtil.ping.
 */
package controllers.module

import fr.aquasys.rabbitmq.api.constant.InstallationRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import fr.aquasys.rabbitmq.util.PingUtil
import javax.inject.Inject
import play.api.libs.json.JsValue

class PingModuleController @Inject()() extends RPC {

  /**
   * Uses RPC's JsValue-to-String handler shape. The queue name is a literal string, and None
   * attaches no reader class.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = ("installation-ping-rpc", RoutingStore.RPC_EXCHANGE,
    List((PingUtil.ping, InstallationRouting.INSTALLATION_PING, None: Option[Class[_]]))
  )

}
