/*
 * Sends lobby requests with the JDK HTTP client and turns the answers into typed values. doRequest
 * builds the request, and send delivers it, resending after an I/O failure. Any status outside
 * 200..299 becomes ErrorHttpResponseException before the body is decoded or replaced by
 * VoidResponse.
 */
package com.intellij.cwm.plugin.common.connection

import com.intellij.cwm.plugin.common.connection.requests.RequestMethod
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.time.Duration
import kotlin.reflect.KClass

internal val LOG = Logger.getInstance(HttpTransportBase::class.java)

/** The answer of a request that returns no body. */
object VoidResponse

class NotFoundException(message: String, cause: Throwable?) : IOException(message, cause)

abstract class HttpTransportBase(config: ConnectionConfig) {
  abstract val uri: URI

  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

  /** Sends a request and returns its decoded answer with the status code; a retryable request is sent again after an I/O failure. */
  protected fun <T : Any> doRequest(
    url: String,
    clientId: String?,
    method: RequestMethod,
    token: String?,
    headers: Map<String, String>,
    decode: (String) -> T,
    responseType: KClass<T>,
    retryable: Boolean
  ): Pair<T, Int> {
    val builder = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30))
      .method(method.name, method.body?.let { BodyPublishers.ofString(it) } ?: BodyPublishers.noBody())
    // Content-Type is sent only with a body, so a POST with a null body goes out bare.
    method.body?.let { builder.header("Content-Type", "application/json") }
    token?.let { builder.header("Authorization", "Bearer $it") }
    clientId?.let { builder.header("X-Client-Id", it) }
    // header adds rather than replaces, so an extra header with a name already set above sends
    // both values.
    headers.forEach(builder::header)

    // A retryable request gets MAX_ATTEMPTS sends and any other request gets one; only I/O
    // failures are resent, never an error status.
    val response = send(builder.build(), if (retryable) MAX_ATTEMPTS else 1)
    val status = response.statusCode()
    if (status !in 200..299) {
      // An empty error body is replaced by the status, as in "HTTP 503".
      throw ErrorHttpResponseException(status, response.body().ifEmpty { "HTTP $status" })
    }
    @Suppress("UNCHECKED_CAST")
    val body = if (responseType == VoidResponse::class) VoidResponse as T else decode(response.body())
    return body to status
  }

  private fun send(request: HttpRequest, attempts: Int): HttpResponse<String> =
    try {
      client.send(request, BodyHandlers.ofString())
    }
    catch (e: IOException) {
      if (attempts <= 1) throw e
      LOG.info("Retrying ${request.uri()}: $e")
      // With 3 attempts, two I/O failures are logged and resent, and a third is rethrown.
      send(request, attempts - 1)
    }

  private companion object {
    const val MAX_ATTEMPTS = 3
  }
}
