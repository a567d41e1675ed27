// Stand-in for the lobby server: sessions kept in memory, the clients connected to each, and one-time join tokens,
// over HTTP on 127.0.0.1 (JDK HttpServer). `main` runs it on the port given to it; tests start it on port 0.
package lobby

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TokenExchangeResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class LobbyServer(port: Int = 0) {
  private class Session(val id: String) {
    var expiresAt = System.currentTimeMillis() + SESSION_TTL_MS
    val clients = HashSet<String>()
  }

  private val gson = Gson()
  private val sessions = HashMap<String, Session>()
  private val tokens = HashMap<String, String>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
  }

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)

  private fun answer(exchange: HttpExchange) {
    val body = exchange.requestBody.readBytes().decodeToString()
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val (status, answer) = synchronized(this) { route(exchange.requestURI.path.trim('/'), body, token) }
    val bytes = answer.toByteArray()
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun route(path: String, body: String, token: String?): Pair<Int, String> {
    if (path == "sessions") {
      val session = Session(UUID.randomUUID().toString()).also { sessions[it.id] = it }
      val oneTimeToken = UUID.randomUUID().toString().also { tokens[it] = session.id }
      return ok(SessionResponse(session.id, sessionUrl(session.id), oneTimeToken))
    }
    if (path == "status") {
      val session = sessions[field(body, "sessionId")] ?: return NOT_FOUND
      return ok(StatusResponse(System.currentTimeMillis() < session.expiresAt, session.clients.size))
    }
    if (path == "token") {
      val sessionId = tokens.remove(token) ?: return NOT_FOUND
      return ok(TokenExchangeResponse(sessionId, sessionUrl(sessionId)))
    }
    val parts = path.split('/', limit = 3)
    val session = parts.takeIf { it.size == 3 && it[0] == "sessions" }?.let { sessions[it[1]] } ?: return NOT_FOUND
    when (parts[2]) {
      "renew" -> session.expiresAt = System.currentTimeMillis() + SESSION_TTL_MS
      "connect", "legacy/connect" -> session.clients.add(field(body, "connectionClientId"))
      "disconnect", "legacy/disconnect" -> session.clients.remove(field(body, "connectionClientId"))
      else -> return NOT_FOUND
    }
    return ok(emptyMap<String, String>())
  }

  private fun sessionUrl(id: String) = "$url/sessions/$id"

  private fun field(body: String, name: String): String = JsonParser.parseString(body).asJsonObject[name].asString

  private fun ok(answer: Any) = 200 to gson.toJson(answer)

  private companion object {
    const val SESSION_TTL_MS = 10 * 60 * 1000L
    val NOT_FOUND = 404 to "Not found"
  }
}

fun main(args: Array<String>) {
  val lobby = LobbyServer(args.firstOrNull()?.toInt() ?: 8080).start()
  println("Lobby listening on ${lobby.url}")
}
