package com.intellij.cwm.plugin.common

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.CodeWithMeSession
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRootPane

/** A project as the plug-in is loaded, whose session holds me and the named guests; me hosts unless [host] names a guest. */
class TestSession(vararg names: String, host: String? = null) {
  val project = Project("test")
  val session = CodeWithMeSession.getInstance(project)
  val userManager = UserManager.getInstance(project)
  val me = user(ClientId.current.value, "Me", host == null)
  val guests = names.mapIndexed { i, name -> user(name, name, name == host, i + 1) }

  /** A window's root pane around the editor area. */
  val root = JRootPane()
  val editorArea = JPanel()

  init {
    session.users.add(me)
    guests.forEach(session.users::add)
    session.enabled.value = true
    root.contentPane.add(editorArea)
    root.setSize(800, 600)
    root.doLayout()
    root.contentPane.doLayout()
  }

  fun guest(name: String) = guests.first { it.name == name }
}

fun user(id: String, name: String, host: Boolean, color: Int = 0) = RdUserModel(RdUserId(id), name, host, RdUserProperties(color))

/** The texts of the labels and buttons inside this container. */
fun Container.texts(): List<String> =
  components.flatMap { listOfNotNull((it as? JLabel)?.text, (it as? AbstractButton)?.text) + ((it as? Container)?.texts() ?: emptyList()) }

fun Container.click(text: String) {
  components.forEach { if (it is AbstractButton && it.text == text) it.doClick() else if (it is Container) it.click(text) }
}

fun withNewUI(newUI: Boolean, check: () -> Unit) {
  System.setProperty("ide.experimental.ui", newUI.toString())
  try {
    check()
  }
  finally {
    System.clearProperty("ide.experimental.ui")
  }
}
