// Stand-in for the IDE platform's collaboration session: the current client, and per project whether a session runs and who is in it.
package com.intellij.codeWithMe

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

data class ClientId(val value: String) {
  companion object {
    var current = ClientId("host")
  }
}

class CodeWithMeSession {
  val enabled = Property(false)
  val users = ViewableList<RdUserModel>()

  companion object {
    fun getInstance(project: Project): CodeWithMeSession = project.service()
  }
}
