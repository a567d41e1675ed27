// Stand-in for the IDE platform's UI helpers.
package com.intellij.util.ui

import java.awt.Component
import javax.swing.JRootPane
import javax.swing.SwingUtilities

object JBUI {
  fun scale(value: Int) = value
}

object UIUtil {
  fun getRootPane(component: Component): JRootPane? = SwingUtilities.getRootPane(component)
}
