// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.api

import play.api.Configuration
import play.api.libs.json.JsValue

/** A module whose routes take (message, headers, module, user). Its queue is consumed as soon as it is built. */
trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  initRPC2() match {
    case (configuration, queue, exchange, routes) =>
      RpcServer.serve(RpcServer.configuredUri(Some(configuration)), (queue, exchange, routes.map(route => route._2 -> route._1)))
  }
}
