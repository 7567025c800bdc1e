// Replacement for a part of the maker's shared library, written from the project's calls.
package fr.aquasys.rabbitmq.util

/** The same error reply as the project's own util.ErrorUtil. */
object ErrorUtil {
  def getJsonError(logUtil: LogUtil, errorMessage: String, code: Int = 500): String =
    _root_.util.ErrorUtil.getJsonError(logUtil, errorMessage, code)
}
