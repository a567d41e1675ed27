// Stand-in for the IDE platform's application.
package com.intellij.openapi.application

import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities

class Application {
  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  /**
   * This is the plain Swing queue; the platform's invokeLater also applies a modality state.
   */
  fun invokeLater(runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
  private val application = Application()

  fun getApplication() = application
}
