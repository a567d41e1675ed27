// Stand-in for the IDE platform's data manager.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component

class DataManager {
  fun getDataContext(component: Component?) = DataContext(component)

  companion object {
    private val instance = DataManager()

    fun getInstance() = instance
  }
}
