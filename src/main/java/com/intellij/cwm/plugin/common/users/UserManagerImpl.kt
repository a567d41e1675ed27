/*
 * Tracks the session's users and keeps follow state on their models. Each added user gets a nested
 * lifetime that holds its registration and a view of whom it follows, and that lifetime ends when
 * the user leaves. Following a lead copies the lead's caret into mine until the lead's lifetime
 * ends.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.CodeWithMeSession
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property

/** The users of the project's session: who follows whom, and my caret kept on the lead's. */
class UserManagerImpl(project: Project) : UserManager(project) {
  private val recentLeadProperty = Property<RdUserModel?>(null)
  private val userLifetimes = HashMap<RdUserModel, LifetimeDefinition>()
  private var leadLifetime: LifetimeDefinition? = null

  init {
    recentLead = recentLeadProperty
    val session = CodeWithMeSession.getInstance(project)
    session.enabled.advise(serviceLifetime) { sessionEnabledProperty.value = it }
    session.users.advise(serviceLifetime) { event ->
      val user = event.value
      if (!event.added) {
        userLifetimes.remove(user)?.terminate()
        return@advise
      }
      val lifetime = serviceLifetime.createNested().also { userLifetimes[user] = it }
      registerUser(lifetime, user)
      // Each following value has its own lifetime. The user is my follower only while that value
      // carries my client id, so a change to another id or to null removes the entry.
      user.following.view(lifetime) { followingLifetime, id ->
        if (id?.clientIdValue == ClientId.current.value) followersList.addUnique(followingLifetime, user)
      }
    }
  }

  override fun jumpTo(user: RdUserModel) {
    me.value?.caret?.value = user.caret.value
  }

  override fun startFollowing(user: RdUserModel) {
    // Ends the previous lead's caret subscription first, so only one lead drives my caret.
    leadLifetime?.terminate()
    val lifetime = serviceLifetime.createNested().also { leadLifetime = it }
    me.value?.following?.value = user.userId
    leadProperty.value = user
    user.caret.advise(lifetime) { jumpTo(user) }
  }

  override fun stopFollowing() {
    val lead = lead.value ?: return
    leadLifetime?.terminate()
    me.value?.following?.value = null
    // recentLead is set before lead is cleared, so observers of lead already find the stopped
    // lead.
    recentLeadProperty.value = lead
    leadProperty.value = null
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    if (force || user.following.value == null) {
      user.following.value = me.value?.userId
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    if (user.following.value == me.value?.userId) {
      user.following.value = null
    }
  }

  /**
   * Me is searched after the others; a null me is left out.
   */
  override fun getUserById(id: RdUserId): RdUserModel? = (users + listOfNotNull(me.value)).firstOrNull { it.userId == id }

  override fun getUserProperties(user: RdUserModel): RdUserProperties = user.properties
}
