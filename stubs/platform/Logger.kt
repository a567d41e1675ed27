// Stand-in for the IDE platform's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun debug(message: String) = logger.fine(message)
  fun info(message: String, t: Throwable? = null) = logger.log(Level.INFO, message, t)
  fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)

  companion object {
    // The logger's category here is the bare class name, while the platform's
    // Logger.getInstance(Class) prefixes it with "#".
    fun getInstance(type: Class<*>) = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
