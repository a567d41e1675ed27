// Stand-in for the platform's protocol model: the users of a session and the lobby's messages, as JSON over Gson.
package com.jetbrains.codeWithMe.model

import com.google.gson.Gson
import com.jetbrains.rd.util.reactive.Property

data class RdUserId(val clientIdValue: String)

data class RdUserProperties(val color: Int)

/** A user of the session: whether it hosts, whom it follows and where its caret is. */
class RdUserModel(val userId: RdUserId, val name: String, val host: Boolean, val properties: RdUserProperties) {
  val following = Property<RdUserId?>(null)
  val caret = Property(0)

  override fun toString() = name
}

enum class TransportType { DIRECT, RELAY }

data class Identifier(val value: String)

data class SessionParameters(val productVersion: String)
data class SessionResponse(val sessionId: String, val sessionUrl: String, val oneTimeToken: String)
data class StatusParameters(val sessionId: String)
data class StatusResponse(val alive: Boolean, val clients: Int)
data class TokenExchangeResponse(val sessionId: String, val sessionUrl: String)
data class RenewSessionData(val protocolVersion: Int, val productVersion: String)

data class ConnectData(
  val protocolVersion: Int,
  val productVersion: String,
  val transport: TransportType,
  val connectionClientId: String,
  val connectedClientMoniker: Identifier?,
  val connectedUserSubject: Identifier?,
)

data class DisconnectData(
  val protocolVersion: Int,
  val productVersion: String,
  val transport: TransportType,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String,
  val disconnectedClientMoniker: Identifier?,
  val disconnectedUserSubject: Identifier?,
)

data class LegacyConnectData(val transport: TransportType, val connectionClientId: String)

data class LegacyDisconnectData(
  val transport: TransportType,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String,
)

object ProtocolJson {
  private val format = Format(Gson())

  fun format() = format

  class Format(val gson: Gson) {
    inline fun <reified T> decodeFromString(string: String): T = gson.fromJson(string, T::class.java)

    fun encodeToString(value: Any): String = gson.toJson(value)
  }
}
