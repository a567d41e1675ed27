package com.intellij.cwm.plugin.common

object CommonNotifications {
  /** Ids of the balloons the plug-in shows. */
  enum class DisplayId(val value: String) {
    MAKE_EVERYONE_FOLLOW_YOU("cwm.make.everyone.follow.you"),
  }
}
