/*
 * Tests ConnectionHttpClient against an in-process lobby. JUnit makes a new instance per test, so
 * each test starts its own LobbyServer and stops it afterwards. The helpers ask for a session,
 * build a client for one session's URL, and read a session's status. That status is compared as an
 * alive flag and a client count.
 */
package com.intellij.cwm.plugin.common.connection

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.SessionParameters
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.StatusParameters
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TransportType
import com.sun.net.httpserver.HttpServer
import lobby.LobbyServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetAddress
import java.net.InetSocketAddress

class ConnectionHttpClientTest {
  private val lobby = LobbyServer().start()
  private val client = ConnectionHttpClient(ConnectionConfig(lobby.url))

  @AfterEach
  fun stopLobby() = lobby.stop()

  private fun newSession() = client.requestSession(SessionParameters("1.0"))
  private fun sessionClient(sessionUrl: String) = ConnectionHttpClient(SessionConfig(sessionUrl, 1, "1.0"))
  private fun status(session: SessionResponse) = client.requestStatus(StatusParameters(session.sessionId))

  @Test
  fun `a requested session is alive with no clients`() {
    val session = newSession()
    // A session's URL is the lobby URL, then /sessions/, then its id.
    assertEquals("${lobby.url}/sessions/${session.sessionId}", session.sessionUrl)
    assertEquals(StatusResponse(true, 0), status(session))
  }

  @Test
  fun `clients connect and disconnect`() {
    val session = newSession()
    val api = sessionClient(session.sessionUrl)
    api.connect(TransportType.DIRECT, "alice", "laptop", null)
    api.connect(TransportType.RELAY, "bob", null, "bob@example")
    // Two connects, one per transport, give a count of 2; one disconnect takes it to 1.
    assertEquals(StatusResponse(true, 2), status(session))
    api.disconnect(TransportType.DIRECT, 1000, "closed", "alice", null, null)
    assertEquals(StatusResponse(true, 1), status(session))
  }

  @Test
  fun `a session is renewed, an unknown one is not found`() {
    sessionClient(newSession().sessionUrl).renewSession()
    // Both an unknown session URL and an unknown session id give NotFoundException.
    assertThrows<NotFoundException> { sessionClient("${lobby.url}/sessions/unknown").renewSession() }
    assertThrows<NotFoundException> { client.requestStatus(StatusParameters("unknown")) }
  }

  @Test
  fun `a one-time token is traded once`() {
    val session = newSession()
    val api = ConnectionHttpClient(OneTimeTokenConfig(lobby.url))
    assertEquals(session.sessionUrl, api.exchangeOneTimeToken(session.oneTimeToken).sessionUrl)
    // A second trade of the same token fails with status 404.
    assertEquals(404, assertThrows<ErrorHttpResponseException> { api.exchangeOneTimeToken(session.oneTimeToken) }.responseCode)
  }

  @Test
  fun `connect and disconnect fall back to the legacy requests on a server that has only those`() {
    val calls = ArrayList<String>()
    // Port 0 lets the system pick a free port.
    val legacy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // Only paths under /s/legacy/ are answered, with 200 and no body. The JDK server answers any
    // other path with 404, so only legacy paths reach calls.
    legacy.createContext("/s/legacy/") { exchange -> exchange.use { calls += it.requestURI.path; it.sendResponseHeaders(200, -1) } }
    legacy.start()
    try {
      val api = sessionClient("http://127.0.0.1:${legacy.address.port}/s")
      api.connect(TransportType.DIRECT, "alice", null, null)
      api.disconnect(TransportType.DIRECT, 5, "closed", "alice", null, null)
      assertEquals(listOf("/s/legacy/connect", "/s/legacy/disconnect"), calls)
    }
    finally {
      // Stops at once, even when the test failed.
      legacy.stop(0)
    }
  }

  @Test
  fun `calls with the wrong kind of config are refused`() {
    // This client holds a plain ConnectionConfig, so session and token calls are refused with
    // IllegalArgumentException.
    assertThrows<IllegalArgumentException> { client.connect(TransportType.DIRECT, "alice", null, null) }
    assertThrows<IllegalArgumentException> { client.disconnect(TransportType.DIRECT, 5, "closed", "alice", null, null) }
    assertThrows<IllegalArgumentException> { client.renewSession() }
    assertThrows<IllegalArgumentException> { client.exchangeOneTimeToken("token") }
  }
}
