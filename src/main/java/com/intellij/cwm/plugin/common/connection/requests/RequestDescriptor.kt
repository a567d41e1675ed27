/*
 * Describes each lobby endpoint as a request object. Each holds its path under a base URI and an
 * HTTP method with a JSON body encoded by the protocol's JSON format. It also holds the client id
 * and bearer token to send, and whether a failed send may be retried.
 */
package com.intellij.cwm.plugin.common.connection.requests

import com.jetbrains.codeWithMe.model.ConnectData
import com.jetbrains.codeWithMe.model.DisconnectData
import com.jetbrains.codeWithMe.model.LegacyConnectData
import com.jetbrains.codeWithMe.model.LegacyDisconnectData
import com.jetbrains.codeWithMe.model.ProtocolJson
import com.jetbrains.codeWithMe.model.RenewSessionData
import com.jetbrains.codeWithMe.model.SessionParameters
import com.jetbrains.codeWithMe.model.StatusParameters
import java.net.URI

/** The HTTP method of a request, with its JSON body. */
class RequestMethod(val name: String, val body: String? = null) {
  companion object {
    /**
     * A null body gives a POST with no body at all, rather than the JSON text for null.
     */
    fun post(body: Any?) = RequestMethod("POST", body?.let { ProtocolJson.format().encodeToString(it) })
  }
}

/** A request to the endpoint [path] under [base]. */
abstract class RequestDescriptor(
  base: URI,
  path: String,
  val method: RequestMethod,
  val clientId: String? = null,
  val token: String? = null,
  val retryable: Boolean = true,
) {
  val uri: Lazy<String> = lazyOf(base.toString().trimEnd('/') + "/" + path)
  val headers: Map<String, String> = mapOf("Accept" to "application/json")
}

/**
 * Marked not retryable, so it gets a single send.
 */
class SessionRequest(uri: URI, parameters: SessionParameters) :
  RequestDescriptor(uri, "sessions", RequestMethod.post(parameters), retryable = false)

class StatusRequest(uri: URI, parameters: StatusParameters) : RequestDescriptor(uri, "status", RequestMethod.post(parameters))

class RenewSessionRequest(uri: URI, data: RenewSessionData) : RequestDescriptor(uri, "renew", RequestMethod.post(data))

/**
 * The connecting client's id goes out as the X-Client-Id header.
 */
class ConnectRequest(uri: URI, data: ConnectData) :
  RequestDescriptor(uri, "connect", RequestMethod.post(data), data.connectionClientId)

class DisconnectRequest(uri: URI, data: DisconnectData) :
  RequestDescriptor(uri, "disconnect", RequestMethod.post(data), data.connectionClientId)

class FallbackConnectRequest(uri: URI, data: LegacyConnectData) :
  RequestDescriptor(uri, "legacy/connect", RequestMethod.post(data), data.connectionClientId)

class FallbackDisconnectRequest(uri: URI, data: LegacyDisconnectData) :
  RequestDescriptor(uri, "legacy/disconnect", RequestMethod.post(data), data.connectionClientId)

/**
 * Carries no body; the one-time token travels as the bearer token, and the request is marked not
 * retryable.
 */
class OneTimeTokenRequest(uri: URI, oneTimeToken: String) :
  RequestDescriptor(uri, "token", RequestMethod.post(null), token = oneTimeToken, retryable = false)
