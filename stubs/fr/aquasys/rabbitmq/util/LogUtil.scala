// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.util

import javax.inject.{Inject, Singleton}
import play.api.Logger

@Singleton
class LogUtil @Inject()() {
  private val logger = Logger("application")

  def error(msg: String): Unit = logger.error(msg)

  def debug(msg: String): Unit = logger.debug(msg)

  def info(msg: String): Unit = logger.info(msg)
}
