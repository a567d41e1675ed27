package com.intellij.cwm.plugin.common.control

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

/** Drawing state of the users' circles. */
object CWMDrawingData {
  private var guardValue: String? = null

  fun getGuardValue(): String? = guardValue

  fun setGuardValue(value: String) {
    guardValue = value
  }
}

/** The user's colour. */
fun RdUserModel.getBackgroundColor(): Color = Color(properties.color)
