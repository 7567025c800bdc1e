// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.{JsValue, Json}

object PingUtil {
  /** Answers any message with a pong carrying the message back. */
  def ping(message: JsValue): String = Json.obj("pong" -> message).toString
}
