/*
 * Sends the connection lifecycle calls of ConnectionApi to config.serverUrl through
 * HttpTransportBase, wrapping each call's data in a request descriptor and decoding JSON replies
 * with ProtocolJson. connect and disconnect report events and swallow most failures, retrying once
 * with a legacy request after an IOException. Session, status, renewal and token exchange return
 * the decoded reply or throw, and the private doRequest wrapper turns HTTP 404 into
 * NotFoundException. Precondition and log messages come from a companion string table that is
 * unpacked once at class load, with each entry decoded on first use.
 */
package com.intellij.cwm.plugin.common.connection

import com.intellij.cwm.plugin.common.connection.requests.ConnectRequest
import com.intellij.cwm.plugin.common.connection.requests.DisconnectRequest
import com.intellij.cwm.plugin.common.connection.requests.FallbackConnectRequest
import com.intellij.cwm.plugin.common.connection.requests.FallbackDisconnectRequest
import com.intellij.cwm.plugin.common.connection.requests.OneTimeTokenRequest
import com.intellij.cwm.plugin.common.connection.requests.RenewSessionRequest
import com.intellij.cwm.plugin.common.connection.requests.RequestDescriptor
import com.intellij.cwm.plugin.common.connection.requests.SessionRequest
import com.intellij.cwm.plugin.common.connection.requests.StatusRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ConnectData
import com.jetbrains.codeWithMe.model.DisconnectData
import com.jetbrains.codeWithMe.model.Identifier
import com.jetbrains.codeWithMe.model.LegacyConnectData
import com.jetbrains.codeWithMe.model.LegacyDisconnectData
import com.jetbrains.codeWithMe.model.ProtocolJson
import com.jetbrains.codeWithMe.model.RenewSessionData
import com.jetbrains.codeWithMe.model.SessionParameters
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.StatusParameters
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TokenExchangeResponse
import com.jetbrains.codeWithMe.model.TransportType
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException

/**
 * The runtime type of config decides which calls may run: SessionConfig for connect, disconnect
 * and renewSession, OneTimeTokenConfig for exchangeOneTimeToken, and any ConnectionConfig for
 * session and status requests.
 */
internal class ConnectionHttpClient(private val config: ConnectionConfig) : HttpTransportBase(config), ConnectionApi {
  /**
   * A new URI is parsed from config.serverUrl on every access, so a malformed URL fails with
   * URISyntaxException in each method that builds a request, not at construction.
   */
  @get:Throws(URISyntaxException::class)
  override val uri: URI get() = URI(config.serverUrl)

  override fun connect(
    transport: TransportType,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // Throws IllegalArgumentException before any request is sent; passing it also smart-casts
    // config, so protocolVersion and productVersion can be read below.
    require(config is SessionConfig) { decryptString(1756013304, 1756030606, 1756005957) }
    try {
      // The optional moniker and subject become Identifier values only when non-null; otherwise
      // ConnectData carries null for them.
      val request = ConnectRequest(
        uri,
        ConnectData(
          config.protocolVersion,
          config.productVersion,
          transport,
          connectionClientId,
          connectedClientMoniker?.let { Identifier(it) },
          connectedUserSubject?.let { Identifier(it) }
        )
      )
      // The decoded VoidResponse is discarded, so only success or an exception matters here.
      doRequest<VoidResponse>(request)
    }
    catch (e: IOException) {
      LOG.info(decryptString(1756013311, 1756028065, 1756005957), e)

      // Retry with the legacy request after an I/O failure
      val request = FallbackConnectRequest(uri, LegacyConnectData(transport, connectionClientId))

      // This calls the transport's full doRequest overload directly, so a 404 here is not mapped
      // to NotFoundException. An exception thrown here leaves connect, because the Throwable
      // clause below covers only the try block.
      doRequest<VoidResponse>(
        request.uri.value,
        request.clientId,
        request.method,
        request.token,
        request.headers,
        ProtocolJson.format().let { json -> { body: String -> json.decodeFromString<VoidResponse>(body) } },
        VoidResponse::class,
        retryable = request.retryable
      )
    }
    catch (e: Throwable) {
      // Any non-I/O failure of the first attempt is logged and swallowed, including a
      // URISyntaxException from uri or an HTTP error response, so connect returns normally.
      LOG.warn(decryptString(1756013310, -1756032242, 1756005957), e)
    }
  }

  override fun disconnect(
    transport: TransportType,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    // Same SessionConfig precondition and smart cast as in connect.
    require(config is SessionConfig) { decryptString(-1796745684, -1796752955, -1796738405) }
    try {
      // Unlike the legacy payload, this one carries the protocol and product versions and the
      // optional moniker and subject.
      val request = DisconnectRequest(
        uri,
        DisconnectData(
          config.protocolVersion,
          config.productVersion,
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId,
          disconnectedClientMoniker?.let { Identifier(it) },
          disconnectedUserSubject?.let { Identifier(it) }
        )
      )
      doRequest<VoidResponse>(request)
    }
    catch (e: IOException) {
      LOG.info(decryptString(-1796745681, -1796746493, -1796738405), e)

      // Retry with the legacy request after an I/O failure
      val request = FallbackDisconnectRequest(uri, LegacyDisconnectData(transport, connectionTimeMs, disconnectReason, connectionClientId))

      // The legacy payload keeps only transport, connection time, reason and client id. As in
      // connect, a failure of this retry propagates to the caller.
      doRequest<VoidResponse>(
        request.uri.value,
        request.clientId,
        request.method,
        request.token,
        request.headers,
        ProtocolJson.format().let { json -> { body: String -> json.decodeFromString<VoidResponse>(body) } },
        VoidResponse::class,
        retryable = request.retryable
      )
    }
    catch (e: Throwable) {
      LOG.warn(decryptString(-1796745682, 1796755026, -1796738405), e)
    }
  }

  /**
   * Errors are not caught: a 404 arrives as NotFoundException and other HTTP errors as
   * ErrorHttpResponseException.
   */
  override fun requestSession(request: SessionParameters): SessionResponse {
    val requestDescriptor = SessionRequest(uri, request)
    return doRequest(requestDescriptor)
  }

  /**
   * Same error behaviour as requestSession; the reply is decoded as StatusResponse.
   */
  override fun requestStatus(request: StatusParameters): StatusResponse {
    val requestDescriptor = StatusRequest(uri, request)
    return doRequest(requestDescriptor)
  }

  /**
   * Unlike connect and disconnect, there is no catch or legacy retry, so any failure reaches the
   * caller.
   */
  override fun renewSession() {
    require(config is SessionConfig) { decryptString(1826301798, 1826310287, 1826292689) }
    val request = RenewSessionRequest(
      uri,
      RenewSessionData(config.protocolVersion, config.productVersion)
    )
    doRequest<VoidResponse>(request)
  }

  override fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResponse {
    // Throws IllegalArgumentException unless the client was built with a OneTimeTokenConfig.
    require(config is OneTimeTokenConfig) { decryptString(-1434770440, 1434750466, -1434777783) }
    val request = OneTimeTokenRequest(uri, oneTimeToken)
    // The full overload is called directly and the decoded body is taken from the pair's first
    // element; a 404 therefore stays an ErrorHttpResponseException rather than becoming
    // NotFoundException.
    return doRequest<TokenExchangeResponse>(
      request.uri.value,
      request.clientId,
      request.method,
      request.token,
      request.headers,
      ProtocolJson.format().let { json -> { body: String -> json.decodeFromString<TokenExchangeResponse>(body) } },
      TokenExchangeResponse::class,
      retryable = request.retryable
    ).first
  }

  // Sends the request and reports HTTP 404 as NotFoundException
  private inline fun <reified TResp : Any> doRequest(request: RequestDescriptor): TResp {
    try {
      // Being inline with a reified TResp lets one type argument serve as both the JSON decoding
      // target and the class handed to the transport.
      return doRequest<TResp>(
        request.uri.value,
        request.clientId,
        request.method,
        request.token,
        request.headers,
        ProtocolJson.format().let { json -> { body: String -> json.decodeFromString<TResp>(body) } },
        TResp::class,
        retryable = request.retryable
      ).first
    }
    catch (e: ErrorHttpResponseException) {
      // Only 404 is converted, reusing the presentable message and keeping the original as the
      // cause; every other status is rethrown unchanged.
      if (e.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        throw NotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  private companion object {
    /**
     * Entries unpacked by init but not yet decoded; an index here matches the same slot in
     * decryptedStrings.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries; a slot stays null until decryptString first asks for it.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the length-prefixed string table from two packed blobs
    init {
      // Seventeen slots; unpacking more chunks than that would overflow the array.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var blob = ""
      // length and seed are the first chunk's length and XOR seed for the current blob, and
      // position starts at -1 so the increment below lands on index 0.
      var length = 13
      var seed = 120
      var position = -1
      var lastBlob = false
      while (true) {
        // Moves past the length character read at the end of the previous pass, or to index 0 on
        // the first pass.
        position++
        // Stop where the blob has no more data
        if (position + length <= blob.length) {
          val chars = blob.substring(position, position + length).toCharArray()
          var i = 0
          do {
            // The mask repeats with period 7; for example, i = 8 gives 8 % 7 = 1, so that
            // character is XORed with seed xor 110.
            val mask = when (i % 7) {
              0 -> 61
              1 -> 110
              2 -> 110
              3 -> 71
              4 -> 58
              5 -> 126
              else -> 26
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            i++
          } while (i < chars.size)
          strings[count++] = String(chars).intern()
        }
        position += length
        if (position < blob.length) {
          // The character right after a chunk stores the next chunk's length as its code.
          length = blob[position].code
          continue
        }
        // After the second blob runs out the loop ends; otherwise it switches to the second blob
        // with its own starting length and seed.
        if (lastBlob) break
        blob = ""
        length = 54
        seed = 114
        position = -1
        lastBlob = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    // Decodes the table entry selected by indexKey and caches the result
    private fun decryptString(indexKey: Int, cipherKey: Int, salt: Int): String {
      // The salt cancels out of indexKey, and the result must fall in 0..16 or the array access
      // throws.
      val index = (indexKey xor salt xor 0x24be) and 0xffff
      if (decryptedStrings[index] == null) {
        // A missing entry yields an empty string without being cached, so it is looked up again on
        // each call.
        val chars = (encryptedStrings[index] ?: return "").toCharArray()
        // The low 8 bits of the first character select an offset from a fixed 256-entry table, and
        // every result lies in 0..255.
        val offset = when (chars[0].code and 0xff) {
          0 -> 189
          1 -> 232
          2 -> 150
          3 -> 91
          4 -> 11
          5 -> 59
          6 -> 242
          7 -> 201
          8 -> 13
          9 -> 184
          10 -> 197
          11 -> 230
          12 -> 202
          13 -> 67
          14 -> 192
          15 -> 6
          16 -> 179
          17 -> 20
          18 -> 159
          19 -> 12
          20 -> 38
          21 -> 254
          22 -> 93
          23 -> 178
          24 -> 133
          25 -> 200
          26 -> 145
          27 -> 131
          28 -> 209
          29 -> 4
          30 -> 83
          31 -> 213
          32 -> 79
          33 -> 138
          34 -> 255
          35 -> 70
          36 -> 144
          37 -> 233
          38 -> 217
          39 -> 183
          40 -> 86
          41 -> 227
          42 -> 82
          43 -> 5
          44 -> 153
          45 -> 3
          46 -> 44
          47 -> 222
          48 -> 92
          49 -> 234
          50 -> 65
          51 -> 241
          52 -> 28
          53 -> 103
          54 -> 26
          55 -> 187
          56 -> 71
          57 -> 75
          58 -> 195
          59 -> 60
          60 -> 64
          61 -> 121
          62 -> 113
          63 -> 136
          64 -> 162
          65 -> 188
          66 -> 208
          67 -> 1
          68 -> 225
          69 -> 76
          70 -> 169
          71 -> 245
          72 -> 161
          73 -> 96
          74 -> 215
          75 -> 205
          76 -> 66
          77 -> 78
          78 -> 246
          79 -> 110
          80 -> 244
          81 -> 214
          82 -> 177
          83 -> 30
          84 -> 165
          85 -> 32
          86 -> 185
          87 -> 54
          88 -> 198
          89 -> 206
          90 -> 58
          91 -> 190
          92 -> 116
          93 -> 204
          94 -> 167
          95 -> 251
          96 -> 10
          97 -> 252
          98 -> 226
          99 -> 219
          100 -> 99
          101 -> 120
          102 -> 141
          103 -> 68
          104 -> 95
          105 -> 160
          106 -> 125
          107 -> 29
          108 -> 89
          109 -> 41
          110 -> 182
          111 -> 235
          112 -> 164
          113 -> 191
          114 -> 84
          115 -> 196
          116 -> 9
          117 -> 100
          118 -> 8
          119 -> 130
          120 -> 210
          121 -> 88
          122 -> 132
          123 -> 69
          124 -> 128
          125 -> 56
          126 -> 253
          127 -> 123
          128 -> 14
          129 -> 223
          130 -> 181
          131 -> 156
          132 -> 43
          133 -> 74
          134 -> 247
          135 -> 221
          136 -> 194
          137 -> 114
          138 -> 72
          139 -> 40
          140 -> 148
          141 -> 0
          142 -> 137
          143 -> 151
          144 -> 108
          145 -> 248
          146 -> 166
          147 -> 243
          148 -> 90
          149 -> 129
          150 -> 240
          151 -> 143
          152 -> 53
          153 -> 35
          154 -> 98
          155 -> 27
          156 -> 57
          157 -> 109
          158 -> 106
          159 -> 50
          160 -> 139
          161 -> 157
          162 -> 146
          163 -> 216
          164 -> 229
          165 -> 239
          166 -> 23
          167 -> 48
          168 -> 18
          169 -> 102
          170 -> 207
          171 -> 155
          172 -> 73
          173 -> 24
          174 -> 36
          175 -> 172
          176 -> 52
          177 -> 21
          178 -> 176
          179 -> 119
          180 -> 105
          181 -> 87
          182 -> 135
          183 -> 51
          184 -> 231
          185 -> 174
          186 -> 212
          187 -> 170
          188 -> 117
          189 -> 180
          190 -> 147
          191 -> 140
          192 -> 228
          193 -> 211
          194 -> 62
          195 -> 111
          196 -> 171
          197 -> 94
          198 -> 85
          199 -> 39
          200 -> 115
          201 -> 173
          202 -> 134
          203 -> 97
          204 -> 37
          205 -> 81
          206 -> 16
          207 -> 126
          208 -> 154
          209 -> 63
          210 -> 25
          211 -> 15
          212 -> 118
          213 -> 17
          214 -> 77
          215 -> 7
          216 -> 80
          217 -> 42
          218 -> 47
          219 -> 218
          220 -> 2
          221 -> 19
          222 -> 163
          223 -> 49
          224 -> 238
          225 -> 33
          226 -> 220
          227 -> 107
          228 -> 112
          229 -> 168
          230 -> 34
          231 -> 203
          232 -> 237
          233 -> 142
          234 -> 224
          235 -> 122
          236 -> 55
          237 -> 22
          238 -> 101
          239 -> 193
          240 -> 46
          241 -> 61
          242 -> 104
          243 -> 149
          244 -> 45
          245 -> 31
          246 -> 175
          247 -> 199
          248 -> 249
          249 -> 236
          250 -> 158
          251 -> 124
          252 -> 152
          253 -> 127
          254 -> 186
          else -> 250
        }
        // The salt is removed from cipherKey in the same way it is removed from indexKey.
        val key = cipherKey xor salt
        // The key's low byte minus the offset, wrapped into 0..255; for example, a low byte of 10
        // and an offset of 20 give -10 + 256 = 246.
        var evenKey = (key and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The key's second byte gives the starting key for odd positions in the same way.
        var oddKey = ((key and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each keep their own running key, so each half of the string is
        // decoded as a separate stream.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte (1 becomes 32) and then mixed with the
            // character just decoded, so each step depends on the earlier output at the same
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The interned result is stored so later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      // Non-null here, because the slot was either filled above or already cached.
      return decryptedStrings[index]!!
    }
  }
}
