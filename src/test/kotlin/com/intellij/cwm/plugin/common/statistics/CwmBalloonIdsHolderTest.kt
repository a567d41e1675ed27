/*
 * Checks that the registered balloon id holders report exactly the plug-in's balloon ids, in the
 * order DisplayId declares them.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CwmBalloonIdsHolderTest {
  @Test
  fun `the registered holder reports every balloon id`() {
    val reported = BalloonIdsHolder.EP_NAME.extensionList.flatMap { it.getBalloonIds() }
    assertEquals(CommonNotifications.DisplayId.values().map { it.value }, reported)
  }
}
