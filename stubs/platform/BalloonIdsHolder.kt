// Stand-in for the IDE platform's extension point that reports balloon ids to its statistics.
package com.intellij.internal.statistic.collectors.fus.ui

import com.intellij.openapi.extensions.ExtensionPointName

interface BalloonIdsHolder {
  fun getBalloonIds(): List<String>

  companion object {
    val EP_NAME = ExtensionPointName<BalloonIdsHolder>("com.intellij.statistics.balloonIdsHolder")
  }
}
