/*
 * Small helpers that tell who a session user is: me, by client id, or the host.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property

/** A user of the session and whether it is connected. */
data class ConnectableUser(val user: RdUserModel, val connected: Property<Boolean>)

fun RdUserModel.isMe(): Boolean = userId.clientIdValue == ClientId.current.value

fun RdUserModel.isHost(): Boolean = host

fun RdUserModel.isOwner(): Boolean = isHost()

/**
 * Searches only userManager.users and returns null when no one there hosts.
 */
fun getHost(userManager: UserManager): RdUserModel? = userManager.users.firstOrNull { it.isHost() }
