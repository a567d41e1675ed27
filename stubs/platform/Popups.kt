// Stand-in for the IDE platform's popups and balloons: a header and a button per choice, on the window's popup layer.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

open class JBPopup internal constructor(header: String?, choices: List<Pair<String?, () -> Unit>>) {
  private val content = JPanel(GridLayout(0, 1))

  init {
    content.border = BorderFactory.createLineBorder(Color.GRAY)
    header?.let { content.add(JLabel(it)) }
    for ((text, action) in choices) {
      content.add(JButton(text).apply { addActionListener { action(); this@JBPopup.hide() } })
    }
  }

  fun show(point: RelativePoint) {
    val layeredPane = SwingUtilities.getRootPane(point.originalComponent)?.layeredPane ?: return
    content.size = content.preferredSize
    val location = SwingUtilities.convertPoint(point.originalComponent, point.point, layeredPane)
    content.setLocation(location.x.coerceAtMost(layeredPane.width - content.width).coerceAtLeast(0), location.y)
    layeredPane.add(content, JLayeredPane.POPUP_LAYER as Any)
    layeredPane.repaint()
    if (GraphicsEnvironment.isHeadless()) return
    Toolkit.getDefaultToolkit().addAWTEventListener(object : AWTEventListener {
      override fun eventDispatched(event: AWTEvent) {
        if (event.id != MouseEvent.MOUSE_PRESSED || SwingUtilities.isDescendingFrom(event.source as Component, content)) return
        hide()
        Toolkit.getDefaultToolkit().removeAWTEventListener(this)
      }
    }, AWTEvent.MOUSE_EVENT_MASK)
  }

  fun hide() {
    val parent = content.parent ?: return
    parent.remove(content)
    parent.repaint()
  }
}

class Balloon internal constructor(header: String?, choices: List<Pair<String?, () -> Unit>>) : JBPopup(header, choices) {
  @Suppress("EnumEntryName")
  enum class Position { below }

  /**
   * Position is ignored here, so the balloon shows as a plain popup; the platform's Balloon places
   * itself by it.
   */
  fun show(point: RelativePoint, position: Position) = show(point)
}

class BalloonBuilder {
  /**
   * Each setter here ignores its argument and returns the builder; the platform's BalloonBuilder
   * applies the setting.
   */
  fun setHideOnClickOutside(hide: Boolean) = this
  fun setShowCallout(show: Boolean) = this
  fun setHideOnLinkClick(hide: Boolean) = this
}

class JBPopupFactory {
  /**
   * Only the title and the children's texts and actions are used here; the selection aid and
   * showDisabledActions are ignored, and children are asked for with a null event.
   */
  fun createActionGroupPopup(
    title: String?, group: ActionGroup, context: DataContext, selectionAidMethod: Any?, showDisabledActions: Boolean,
  ): JBPopup = JBPopup(title, group.getChildren(null).map { action -> action.text to { action.actionPerformed(AnActionEvent(context)) } })

  companion object {
    private val instance = JBPopupFactory()

    fun getInstance() = instance
  }
}
