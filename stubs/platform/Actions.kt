// Stand-in for the IDE platform's actions.
package com.intellij.openapi.actionSystem

import java.awt.Component

class DataContext(val component: Component?)

class AnActionEvent(val dataContext: DataContext)

abstract class AnAction(val text: String?) {
  abstract fun actionPerformed(e: AnActionEvent)
}

abstract class ActionGroup : AnAction(null) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

/**
 * Children are fixed at construction here; the platform's DefaultActionGroup can also have actions
 * added later.
 */
class DefaultActionGroup(private val actions: List<AnAction>) : ActionGroup() {
  override fun getChildren(e: AnActionEvent?) = actions.toTypedArray()
}
