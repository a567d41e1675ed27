// Stand-in for the IDE platform's editor manager: the editor area of the project's window.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JComponent

class FileEditorManager {
  var component: JComponent? = null

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
