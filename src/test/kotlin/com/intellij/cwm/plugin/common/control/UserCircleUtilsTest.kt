/*
 * Checks which users the circles show and how clicks on them act, in a session of me as host and
 * four guests. The new UI is switched per check with withNewUI, and popups are read from the
 * root's popup layer.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.click
import com.intellij.cwm.plugin.common.texts
import com.intellij.cwm.plugin.common.user
import com.intellij.cwm.plugin.common.withNewUI
import com.intellij.ui.awt.RelativePoint
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.Container
import java.awt.Point
import javax.swing.JLayeredPane

class UserCircleUtilsTest {
  private val test = TestSession("Alice", "Bob", "Carol", "Dave")
  private val userManager = test.userManager
  private val point = RelativePoint(test.editorArea, Point(10, 10))

  private fun popupTexts() = test.root.layeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER).flatMap { (it as Container).texts() }

  /**
   * Names shown before are mapped to session users; an unknown name such as "Gone" becomes a new
   * non-host user outside the session.
   */
  private fun circles(vararg previous: String) =
    getUsersForCirclePanel(previous.map { name -> (test.guests + test.me).firstOrNull { it.name == name } ?: user(name, name, false) }, userManager)
      .map { it.name }

  @Test
  fun `circles show at most three users, me first in the new UI`() {
    // The old UI shows the first three guests; the new UI puts me first and leaves room for two.
    withNewUI(false) { assertEquals(listOf("Alice", "Bob", "Carol"), circles()) }
    withNewUI(true) { assertEquals(listOf("Me", "Alice", "Bob"), circles()) }
  }

  @Test
  fun `the host comes after me and the lead after the host`() {
    val test = TestSession("Alice", "Bob", "Carol", host = "Bob")
    val show = { getUsersForCirclePanel(emptyList(), test.userManager).map { it.name } }
    withNewUI(true) { assertEquals(listOf("Me", "Bob", "Alice"), show()) }
    test.userManager.startFollowing(test.guest("Carol"))
    // With Bob hosting and Carol leading, the old UI shows Bob, Carol, Alice; the new UI keeps me
    // first and drops Alice.
    withNewUI(false) { assertEquals(listOf("Bob", "Carol", "Alice"), show()) }
    withNewUI(true) { assertEquals(listOf("Me", "Bob", "Carol"), show()) }
  }

  @Test
  fun `users shown before keep their place, and one who left gives way`() {
    withNewUI(true) {
      // Dave stays ahead of Bob as before, though Bob joined first.
      assertEquals(listOf("Me", "Dave", "Bob"), circles("Me", "Dave", "Bob"))
      // Bob keeps his place, and the departed "Gone" is replaced by Alice, the first guest not yet
      // shown.
      assertEquals(listOf("Me", "Bob", "Alice"), circles("Me", "Gone", "Bob"))
    }
  }

  @Test
  fun `a left click follows the user, a second one stops`() {
    val alice = test.guest("Alice")
    alice.caret.value = 30
    toggleCircleFollowState(test.project, alice)
    assertEquals(alice, userManager.lead.value)
    // Following copies Alice's caret, 30, into mine.
    assertEquals(30, test.me.caret.value)
    toggleCircleFollowState(test.project, alice)
    assertNull(userManager.lead.value)
  }

  @Test
  fun `a right click opens the user's actions`() {
    circleShowUserGroupPopup(test.project, test.guest("Bob"), point)
    assertEquals(listOf("Bob", "Jump To", "Follow", "Stop Following", "Full Sync"), popupTexts())
    test.root.layeredPane.click("Follow")
    assertEquals(test.guest("Bob"), userManager.lead.value)
    // Performing the action closes the popup.
    assertEquals(emptyList<String>(), popupTexts())
  }

  @Test
  fun `the balloon on my circle makes everyone follow me`() {
    showMakeEveryoneFollowYouPopup(test.project, point)
    // The link's text is one of the packed texts, which this repository does not hold.
    assertEquals(listOf("Me (host)", ""), popupTexts())
    // Every guest follows me once the link is clicked.
    test.root.layeredPane.click("")
    assertEquals(test.guests.toSet(), userManager.followers.toSet())
  }

  @Test
  fun `tooltips are packed texts and stay empty`() {
    // Empty both with no lead and when the user is the lead.
    assertEquals("", getCircleTooltipText(null, test.me))
    assertEquals("", getCircleTooltipText(test.guest("Alice"), test.guest("Alice")))
  }

  @Test
  fun `the user pane counts me in the new UI only`() {
    withNewUI(false) { assertEquals(4, getUserCountForUserPane(userManager)) }
    // Four guests in the old UI, and five with me in the new one.
    withNewUI(true) { assertEquals(5, getUserCountForUserPane(userManager)) }
    assertEquals("2", createMoreUsersIconText(2))
    assertEquals("", createMoreUsersIconText(10))
  }
}
