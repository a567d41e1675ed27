/*
 * Checks the states and panes CodeWithMeEditorMarkService puts over the editor area as following
 * starts, stops and resumes. They are read back from the root's layered pane.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.click
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.texts
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class CodeWithMeEditorMarkServiceTest {
  private val test = TestSession("Alice", "Bob")
  private val userManager = test.userManager
  private val alice = test.guest("Alice")
  private val bob = test.guest("Bob")
  private val layeredPane = test.root.layeredPane
  private val service = run {
    // Set before the service exists, since start reads the editor component and shows no pane
    // without it.
    FileEditorManager.getInstance(test.project).component = test.editorArea
    // The empty invokeAndWait runs after the start that init queued with invokeLater, so the
    // service is subscribed before any test acts.
    CodeWithMeEditorMarkService.getInstance(test.project).also { SwingUtilities.invokeAndWait {} }
  }

  private fun assertMarked(state: State, vararg texts: String) {
    assertEquals(state, service.state.value)
    assertEquals(texts.toList(), layeredPane.texts())
    assertTrue(layeredPane.components.all { it.width > 0 && it.height > 0 }, "every mark is laid out")
  }

  @Test
  fun `following marks the editor area with the lead's border and a pane that stops and resumes`() {
    userManager.startFollowing(alice)
    assertMarked(State.FOLLOWING, "Following Alice", "Stop")
    // While Alice leads, four components in the layered pane carry her colour.
    assertEquals(4, layeredPane.components.count { it.background == alice.getBackgroundColor() })

    layeredPane.click("Stop")
    assertMarked(State.FOLLOWING_STOPPED, "Stopped following Alice", "Resume")
    assertEquals(0, layeredPane.components.count { it.background == alice.getBackgroundColor() })

    layeredPane.click("Resume")
    assertMarked(State.FOLLOWING, "Following Alice", "Stop")
  }

  @Test
  fun `a stopped full sync resumes as full sync, a later plain follow stops as plain`() {
    userManager.startFullSync(bob)
    assertMarked(State.FULL_SYNC, "Full sync", "Stop")
    layeredPane.click("Stop")
    // Bob was in full sync when stopped, so fullSyncLead matches the recent lead and the state is
    // FULL_SYNC_STOPPED.
    assertMarked(State.FULL_SYNC_STOPPED, "Stopped full sync with Bob", "Resume")
    layeredPane.click("Resume")
    assertMarked(State.FULL_SYNC, "Full sync", "Stop")

    // Stopping the sync clears Bob's follow of me, so the plain follow of Bob is not full sync.
    // Its lead change clears fullSyncLead, and the stop reads as FOLLOWING_STOPPED.
    userManager.stopFollowingOrSync()
    userManager.startFollowing(bob)
    userManager.stopFollowing()
    assertMarked(State.FOLLOWING_STOPPED, "Stopped following Bob", "Resume")
  }

  @Test
  fun `followers are shown ahead of a stopped lead`() {
    userManager.startFollowing(alice)
    userManager.stopFollowing()
    userManager.requestFollowing(bob, true)
    // Bob following me outranks the stopped follow of Alice.
    assertMarked(State.FOLLOWED_BY, "Followed by Bob")
    userManager.requestStopFollowing(bob)
    // Once Bob stops, the stopped follow of Alice shows again.
    assertMarked(State.FOLLOWING_STOPPED, "Stopped following Alice", "Resume")
  }

  @Test
  fun `a component started again outside its window leaves nothing behind in it`() {
    val state = Property(State.FOLLOWING_STOPPED)
    val controller = StatePaneController(userManager, state, { 0 }, Property<RdUserModel?>(alice))
    controller.start(test.editorArea, Lifetime.Eternal)
    assertEquals(listOf("Stopped following Alice", "Resume"), layeredPane.texts())

    test.root.contentPane.remove(test.editorArea)
    // Started again on an area no longer in the window; the test then expects no pane from either
    // start in the layered pane.
    controller.start(test.editorArea, Lifetime.Eternal)
    state.value = State.FULL_SYNC_STOPPED
    assertEquals(emptyList<String>(), layeredPane.texts())
  }
}
