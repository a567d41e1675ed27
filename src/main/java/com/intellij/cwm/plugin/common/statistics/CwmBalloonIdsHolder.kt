/*
 * Lists every CommonNotifications.DisplayId as its string value, for the statistics
 * BalloonIdsHolder interface.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): List<String> {
    val balloonIds = CommonNotifications.DisplayId.values()
    // The result keeps the enum's declaration order.
    return balloonIds.map { it.value }
  }
}
