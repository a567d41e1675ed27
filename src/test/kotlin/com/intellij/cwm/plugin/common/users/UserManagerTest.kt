/*
 * Tests UserManager's user lists and following in a session of me as host with guests Alice and
 * Bob. Each guest's id is its name, and carets and follow requests are set directly on the user
 * models.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.TestSession
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.codeWithMe.model.RdUserId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserManagerTest {
  private val test = TestSession("Alice", "Bob")
  private val userManager = test.userManager
  private val alice = test.guest("Alice")
  private val bob = test.guest("Bob")

  @Test
  fun `users join and leave`() {
    assertEquals(test.me, userManager.me.value)
    // users holds the guests only; me is kept apart in me.
    assertEquals(listOf(alice, bob), userManager.users)
    assertEquals(listOf(alice, bob), userManager.connectableUsers.map { it.user })
    assertEquals(listOf(alice, bob), userManager.connectedUsers)
    assertTrue(userManager.hasGuests.value)
    assertTrue(userManager.sessionEnabled.value)

    test.session.users.remove(alice)
    assertEquals(listOf(bob), userManager.connectedUsers)
    test.session.users.remove(bob)
    // hasGuests turns false once the last guest leaves.
    assertFalse(userManager.hasGuests.value)
    test.session.users.remove(test.me)
    assertNull(userManager.me.value)
  }

  @Test
  fun `following keeps my caret on the lead's until it stops`() {
    alice.caret.value = 42
    userManager.startFollowing(alice)
    assertEquals(alice, userManager.lead.value)
    // Following copies Alice's caret at once, 42, and then each change, 7.
    assertEquals(42, test.me.caret.value)
    alice.caret.value = 7
    assertEquals(7, test.me.caret.value)

    userManager.stopFollowingOrSync()
    alice.caret.value = 99
    // After stopping, her move to 99 no longer reaches my caret, which stays at 7.
    assertEquals(7, test.me.caret.value)
    assertNull(userManager.lead.value)
    assertEquals(alice, userManager.recentLead.value)
    assertTrue(userManager.hasRecentLead(userManager.users))
  }

  @Test
  fun `stopping a full sync also asks the lead to stop following me`() {
    // Runs the Full Sync action, found by its text, with an event on an empty data context.
    userManager.createUserActions(bob).first { it.text == "Full Sync" }.actionPerformed(AnActionEvent(DataContext(null)))
    assertTrue(userManager.isFullSyncWith(bob))
    // In full sync Bob follows me, so he is my only follower.
    assertEquals(listOf(bob), userManager.followers)

    userManager.stopFollowingOrSync()
    // Stopping also clears Bob's following, and with it his follower entry.
    assertNull(bob.following.value)
    assertEquals(emptyList<Any>(), userManager.followers)
  }

  @Test
  fun `everyone follows me on request`() {
    userManager.startFollowing(alice)
    userManager.requestOtherToFollow()
    // Asking everyone to follow me also ends my own following of Alice.
    assertNull(userManager.lead.value)
    assertEquals(setOf(alice, bob), userManager.followers.toSet())
  }

  @Test
  fun `an unforced follow request leaves a user who follows someone else alone`() {
    alice.following.value = bob.userId
    // Alice follows Bob, so an unforced request leaves her alone.
    userManager.requestFollowing(alice, false)
    assertEquals(bob.userId, alice.following.value)
    // Bob follows nobody, so the unforced request makes him my follower.
    userManager.requestFollowing(bob, false)
    assertEquals(listOf(bob), userManager.followers)
    // Forced, the request takes Alice over from Bob.
    userManager.requestFollowing(alice, true)
    assertEquals(test.me.userId, alice.following.value)
  }

  @Test
  fun `a user's actions jump to, follow and stop following the user`() {
    val event = AnActionEvent(DataContext(null))
    val actions = userManager.createUserActions(alice).associateBy { it.text }
    // The actions come in this order.
    assertEquals(listOf("Jump To", "Follow", "Stop Following", "Full Sync"), actions.keys.toList())

    alice.caret.value = 12
    actions.getValue("Jump To").actionPerformed(event)
    assertEquals(12, test.me.caret.value)
    // Jump To copies the caret, 12, without following Alice.
    assertNull(userManager.lead.value)
    actions.getValue("Follow").actionPerformed(event)
    assertEquals(alice, userManager.lead.value)
    actions.getValue("Stop Following").actionPerformed(event)
    assertNull(userManager.lead.value)
  }

  @Test
  fun `users are found by id`() {
    assertEquals(alice, userManager.getUserById(RdUserId("Alice")))
    // Me is found by id although users leaves me out.
    assertEquals(test.me, userManager.getUserById(test.me.userId))
    assertNull(userManager.getUserById(RdUserId("Nobody")))
    assertEquals(bob.properties, userManager.getUserProperties(bob))
    // The action's name is one of the packed texts, which this repository does not hold.
    assertEquals("", userManager.getCWMActionName())
  }
}
