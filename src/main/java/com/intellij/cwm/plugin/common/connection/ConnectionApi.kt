/*
 * Declares the lobby calls a client makes: asking for a session, renewing it, reporting each
 * connection and disconnection, asking for a session's status and trading a one-time join token.
 */
package com.intellij.cwm.plugin.common.connection

import com.jetbrains.codeWithMe.model.SessionParameters
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.StatusParameters
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TokenExchangeResponse
import com.jetbrains.codeWithMe.model.TransportType

/** The lobby, at [serverUrl]. */
open class ConnectionConfig(val serverUrl: String)

/** A session on the lobby, at the session's URL. */
class SessionConfig(sessionUrl: String, val protocolVersion: Int, val productVersion: String) : ConnectionConfig(sessionUrl)

/** The lobby, for trading a one-time join token. */
class OneTimeTokenConfig(serverUrl: String) : ConnectionConfig(serverUrl)

interface ConnectionApi {
  /**
   * Asks the lobby for a new session; the answer carries the session's id, URL and one-time token.
   */
  fun requestSession(request: SessionParameters): SessionResponse

  fun renewSession()

  /**
   * Reports that a client joined over [transport]; the moniker and the user subject may be null.
   */
  fun connect(transport: TransportType, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?)

  fun disconnect(
    transport: TransportType,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  )

  fun requestStatus(request: StatusParameters): StatusResponse

  fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResponse
}
