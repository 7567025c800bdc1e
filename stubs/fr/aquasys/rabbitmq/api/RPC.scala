// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.api

import play.api.libs.json.JsValue

/** A module whose routes take only the JSON message. Its queue is consumed as soon as it is built. */
trait RPC {
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  RpcServer.serve(RpcServer.configuredUri(None), initRPC() match {
    case (queue, exchange, routes) => (queue, exchange, routes.map { case (handler, key, _) =>
      key -> ((message: JsValue, _: Map[String, Any], _: String, _: String) => handler(message))
    })
  })
}
