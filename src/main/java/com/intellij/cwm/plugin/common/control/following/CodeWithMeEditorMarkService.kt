/*
 * Derives one State of following from the user manager and shows it in a pane over the editor
 * area. start subscribes to the lead, the followers and the recent lead, and every change reruns
 * update.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** Marks the editor area with the state of following: the lead's border and the pane of the state. */
class CodeWithMeEditorMarkService(private val project: Project) : LifetimedService() {
  private val stateProperty = Property(State.NONE)
  private val userForResume = Property<RdUserModel?>(null)
  /**
   * The lead last seen in full sync; when it is also the recent lead, a stop reads as
   * FULL_SYNC_STOPPED rather than FOLLOWING_STOPPED.
   */
  private var fullSyncLead: RdUserModel? = null

  val state: IPropertyView<State> = stateProperty

  init {
    // The user manager creates this service while it registers its first user, so this starts once that is done.
    ApplicationManager.getApplication().invokeLater { start() }
  }

  private fun start() {
    val userManager = UserManager.getInstance(project)
    userManager.lead.advise(serviceLifetime) { lead ->
      if (lead != null) fullSyncLead = null
      update(userManager)
    }
    userManager.followers.advise(serviceLifetime) { update(userManager) }
    userManager.recentLead.advise(serviceLifetime) {
      userForResume.value = it
      update(userManager)
    }
    // Without an editor component no pane is shown, but the state still updates.
    val editorArea = FileEditorManager.getInstance(project).component ?: return
    StatePaneController(userManager, stateProperty, { 0 }, userForResume).start(editorArea, serviceLifetime)
  }

  private fun update(userManager: UserManager) {
    val lead = userManager.lead.value
    val fullSync = lead != null && userManager.isFullSyncWith(lead)
    if (fullSync) fullSyncLead = lead
    val recentLead = userManager.recentLead.value
    // A lead wins over followers, and followers win over a stopped lead, so being followed hides a
    // stopped follow until the followers leave.
    stateProperty.value = when {
      lead != null -> if (fullSync) State.FULL_SYNC else State.FOLLOWING
      userManager.followers.isNotEmpty() -> State.FOLLOWED_BY
      recentLead != null -> if (recentLead == fullSyncLead) State.FULL_SYNC_STOPPED else State.FOLLOWING_STOPPED
      else -> State.NONE
    }
  }

  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
  }
}
