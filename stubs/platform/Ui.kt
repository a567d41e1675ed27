// Stand-in for the IDE platform's UI switches and got-it balloons.
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder

abstract class ExperimentalUI {
  companion object {
    fun isNewUI() = java.lang.Boolean.getBoolean("ide.experimental.ui")
  }
}

class GotItTextBuilder {
  internal val links = ArrayList<Pair<String?, () -> Unit>>()

  fun link(text: String, action: () -> Unit): String = text.also { links.add(it to action) }
}

class GotItComponentBuilder(text: GotItTextBuilder.() -> String) {
  private val textBuilder = GotItTextBuilder().apply { text() }
  private var header: String? = null

  fun withHeader(header: String) = apply { this.header = header }
  /**
   * Ignores its argument here, unlike the platform's builder, which shows or hides the button by
   * it.
   */
  fun showButton(show: Boolean) = this

  fun build(project: Project, setUp: BalloonBuilder.() -> Unit): Balloon {
    BalloonBuilder().setUp()
    return Balloon(header, textBuilder.links)
  }
}
