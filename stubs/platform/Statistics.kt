// Stand-in for the IDE platform's usage statistics of the collaboration session: logs each event.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.RdUserModel

class CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    private val logger = Logger.getInstance(CodeWithMeLifecycleUsagesCollector::class.java)

    fun onCircleLeftClickStart(user: RdUserModel) = logger.info("circle left click, start: ${user.userId}")
    fun onCircleLeftClickStop(user: RdUserModel) = logger.info("circle left click, stop: ${user.userId}")
    fun onCircleRightClick(user: RdUserModel) = logger.info("circle right click: ${user.userId}")
  }
}
