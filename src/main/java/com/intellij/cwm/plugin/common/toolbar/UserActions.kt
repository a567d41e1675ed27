/*
 * Builds the menu actions offered for one session user, plus the full-sync step; each action runs
 * a UserManager call when performed.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.codeWithMe.model.RdUserModel

fun UserManager.createActionGroup(user: RdUserModel): ActionGroup = DefaultActionGroup(createUserActions(user))

/** Follows [user] and has [user] follow me. */
fun UserManager.startFullSync(user: RdUserModel) {
  startFollowing(user)
  // Forced, so the user is made to follow me even while following someone else.
  requestFollowing(user, true)
}

fun UserManager.createJumpToAction(user: RdUserModel): AnAction = userAction("action.jump.to") { jumpTo(user) }

fun UserManager.createFollowAction(user: RdUserModel): AnAction = userAction("action.follow") { startFollowing(user) }

/**
 * Acts only when [user] is the current lead; otherwise the action does nothing.
 */
fun UserManager.createStopFollowingAction(user: RdUserModel): AnAction =
  userAction("action.stop.following") { if (lead.value == user) stopFollowingOrSync() }

fun UserManager.createFullSyncAction(user: RdUserModel): AnAction = userAction("action.full.sync") { startFullSync(user) }

/**
 * The action's text comes from the bundle, which shows the key itself when the key is missing.
 */
private fun userAction(key: String, perform: () -> Unit): AnAction =
  object : AnAction(CodeWithMeCommonBundle.message(key)) {
    override fun actionPerformed(e: AnActionEvent) = perform()
  }
