/*
 * Wraps an HTTP API that authenticates with a JWT, which it obtains by presenting an API key. With
 * autoRefresh, construction fetches a token at once and starts a timer that renews it every five
 * minutes once it is within ten minutes of expiry. The token sits in an atomic that the timer
 * thread writes and request coroutines read. getAsync and postAsync send the current token in the
 * shared async scope; on a 401, handleResponse forces a refresh and reissues the same request with
 * a higher attempt count. Any other response goes to the caller's block. cancel stops the timer,
 * destroys the scope and closes the HTTP client.
 */
package com.galbevio.zap.extension.talon.client

import com.google.protobuf.GeneratedMessageV3
import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat
import com.nimbusds.jwt.SignedJWT
import com.galbevio.coroutines.AsyncJobScope
import com.galbevio.hawk.Utils
import com.galbevio.nest.Auth
import com.galbevio.nest.json.Formatter
import com.galbevio.zap.extension.talon.hawkscan.api.HawkStatusCodeException
import com.galbevio.zap.logger.LoggerUtils
import io.ktor.client.HttpClient
import io.ktor.client.engine.apache.Apache
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.logging.DEFAULT
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.logging.Logger as KtorLogger
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.time.Duration
import java.time.Instant
import java.util.Timer
import java.util.concurrent.TimeoutException
import kotlin.concurrent.timer
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import org.apache.http.conn.ssl.NoopHostnameVerifier
import org.apache.http.conn.ssl.TrustSelfSignedStrategy
import org.apache.http.ssl.SSLContextBuilder
import org.apache.log4j.Logger
import org.apache.logging.log4j.Level

/**
 * The default HTTP client has expectSuccess false, so Ktor returns error statuses instead of
 * throwing, which is what lets handleResponse see a 401 and retry it.
 */
class GalbeVioApiClient(
  private val apiKey: String,
  private val apiUrl: String,
  private val authUrl: String,
  val asyncScope: AsyncJobScope,
  val httpClient: HttpClient = defaultHttpClient(expectSuccessResponse = false),
  val autoRefresh: Boolean = true,
  val hawkscanVersion: String = Utils.hawkScanVersion()
) {
  companion object {
    val logger = Logger.getLogger(GalbeVioApiClient::class.java)

    /**
     * Timer period used by start: 300 seconds, passed as 300000 ms.
     */
    const val TOKEN_REFRESH_SEC = 5 * 60
    const val AUTH_URI = "/api/login"

    /**
     * Starting at attempt 0, a request that keeps getting 401 is sent five times (attempts 0 to
     * 4), and the fifth 401 throws TimeoutException.
     */
    const val MAX_RETRIES = 3
    const val RETRY_DELAY_SECONDS = 5

    /**
     * Logs every exchange only when the HawkScan log level is DEBUG, and caps idle keep-alive at
     * maxKeepAlive milliseconds. insecureSSL accepts self-signed certificates and turns off
     * hostname checks.
     */
    fun defaultHttpClient(
      maxKeepAlive: Long = 60_000,
      insecureSSL: Boolean = false,
      expectSuccessResponse: Boolean = true
    ): HttpClient {
      return HttpClient(Apache) {
        install(JsonFeature)

        install(Logging) {
          logger = KtorLogger.DEFAULT
          level = if (LoggerUtils.getHawkScanLogLevel() == Level.DEBUG) {
            LogLevel.ALL
          } else {
            LogLevel.NONE
          }
        }

        engine {
          customizeClient {
            setKeepAliveStrategy(MaxIdleKeepAliveStrategy(maxKeepAlive))
            if (insecureSSL) {
              setSSLContext(
                SSLContextBuilder
                  .create()
                  .loadTrustMaterial(TrustSelfSignedStrategy())
                  .build()
              )
              setSSLHostnameVerifier(NoopHostnameVerifier())
            }
          }
        }

        // When true, Ktor throws on non-2xx responses instead of returning them.
        expectSuccess = expectSuccessResponse
      }
    }
  }

  /**
   * An empty value means no token yet, which isJWTReadyForRefresh treats as due for refresh.
   */
  val jwtToken = atomic("")
  var tokenTimer: Timer? = null
  val asyncErrorHandler = CoroutineExceptionHandler { _, exception ->
    logger.error("Error making api call", exception)
  }

  /**
   * The properties above must be initialised before this block runs start, since refreshToken
   * reads jwtToken and the request uses asyncErrorHandler. With autoRefresh, construction blocks
   * on the login request.
   */
  init {
    if (autoRefresh) {
      start()
    }
  }

  /**
   * Optionally seeds the token with [jwt], then refreshes it if needed and schedules periodic refreshes.
   */
  fun start(jwt: Auth.JWT? = null) {
    if (jwt != null) {
      jwtToken.getAndSet(jwt.token)
    }
    // A seeded token that expires more than ten minutes from now makes this call skip the network.
    refreshToken()

    // The first timed refresh comes one period after start, because the call above already covered
    // time zero. A timer from an earlier start is stopped first, so only one keeps refreshing.
    tokenTimer?.cancel()
    tokenTimer = timer(
      initialDelay = TOKEN_REFRESH_SEC * 1000L,
      period = TOKEN_REFRESH_SEC * 1000L,
      action = {
        refreshToken()
      }
    )
  }

  /**
   * This stops token refreshes, destroys the scope shared by every async request of this
   * client and closes its HTTP client.
   */
  fun cancel() {
    tokenTimer?.cancel()
    asyncScope.destroy()
    httpClient.close()
  }

  /**
   * Plain concatenation with no separator added, so the slash must come from exactly one of apiUrl
   * and uri.
   */
  fun buildApiURL(uri: String): String {
    return "$apiUrl$uri"
  }

  /**
   * Example: with the default 600 s threshold, a token expiring in 8 minutes is due, and one
   * expiring in 15 minutes is not. Checking every 5 minutes therefore renews a token with at least
   * 5 minutes left, provided the refresh succeeds.
   */
  private fun isJWTReadyForRefresh(threshold: Long = 600): Boolean = if (jwtToken.value.isEmpty()) true
  else {
    val signedToken = SignedJWT.parse(jwtToken.value)
    Instant.now()
      .plus(Duration.ofSeconds(threshold))
      .isAfter(Instant.ofEpochMilli(signedToken.jwtClaimsSet.expirationTime.time))
  }

  /**
   * The default is computed at each call; handleResponse passes true to skip the expiry check
   * after a 401.
   */
  private fun refreshToken(force: Boolean = isJWTReadyForRefresh()) {
    if (force) {
      logger.debug("Refreshing JWT token")
      jwtToken.getAndSet(getJwtTokenString())
    } else {
      logger.debug("JWT token doesn't need refresh yet")
    }
  }

  fun getJwtTokenString(): String = getJwtTokenObj().token

  /**
   * Blocks the calling thread. It uses a config variant of httpClient with expectSuccess true, so
   * a failed login throws instead of its error body being parsed as a token.
   */
  fun getJwtTokenObj(): Auth.JWT = asyncScope.runBlockingSupervised(asyncErrorHandler) {
    val resp = httpClient.config { expectSuccess = true }.get<HttpResponse> {
      url("$authUrl$AUTH_URI")
      header("X-ApiKey", apiKey)
      accept(ContentType.Application.Json)
    }
    val json = resp.readText()
    Auth.JWT.newBuilder().also {
      Formatter.parser().merge(json, it)
    }.build()
  }

  /**
   * resultBuilder serves only as a type prototype: the result is parsed into a fresh builder of
   * its type. A 404 throws HawkStatusCodeException before any parsing.
   */
  @ExperimentalCoroutinesApi
  inline fun <reified T : GeneratedMessageV3> postAsync(
    uri: String,
    postBody: Message,
    resultBuilder: T,
    attempt: Int = 0,
    retry: Boolean = true
  ): Deferred<T> {
    return postAsync(uri, postBody, attempt, retry) { resp ->
      handleResponseStatus(resp)
      val json = resp.readText()
      resultBuilder.newBuilderForType().also { builder ->
        Formatter.parser().merge(json, builder)
      }.build() as T
    }
  }

  /**
   * The body is sent as compact protobuf JSON. The token is read when the request is sent, so a
   * reissued request carries the refreshed one.
   */
  @ExperimentalCoroutinesApi
  fun <T> postAsync(
    uri: String,
    postBody: Message,
    attempt: Int = 0,
    retry: Boolean = true,
    block: suspend (HttpResponse) -> T
  ): Deferred<T> {
    return asyncScope.asyncSupervisedAsync(asyncErrorHandler) {
      val resp =
        httpClient.post<HttpResponse> {
          url(buildApiURL(uri))
          header("Authorization", "Bearer ${jwtToken.value}")
          header("X-SH-Source", "HawkScan-$hawkscanVersion")
          accept(ContentType.Application.Json)
          body =
            TextContent(
              JsonFormat.printer().omittingInsignificantWhitespace().print(postBody),
              ContentType.Application.Json
            )
        }

      // Without retry, block receives the response as is, including a 401.
      if (retry) {
        handleResponse(
          resp,
          attempt,
          uri,
          postBody,
          block
        )
      } else block(resp)
    }
  }

  @ExperimentalCoroutinesApi
  inline fun <reified T : GeneratedMessageV3> getAsync(
    uri: String,
    resultBuilder: T,
    retry: Boolean = true,
    attempt: Int = 0
  ): Deferred<T> {
    return getAsync(uri, retry, attempt) { resp ->
      handleResponseStatus(resp)
      val json = resp.readText()
      resultBuilder.newBuilderForType().also { builder ->
        Formatter.parser().merge(json, builder)
      }.build() as T
    }
  }

  /**
   * Unlike postAsync, retry comes before attempt here, and the positional call in handleResponse
   * depends on that order.
   */
  @ExperimentalCoroutinesApi
  fun <T> getAsync(
    uri: String,
    retry: Boolean = true,
    attempt: Int = 0,
    block: suspend (HttpResponse) -> T
  ): Deferred<T> {
    return asyncScope.asyncSupervisedAsync(asyncErrorHandler) {
      val resp = httpClient.get<HttpResponse> {
        url(buildApiURL(uri))
        header("Authorization", "Bearer ${jwtToken.value}")
        header("X-SH-Source", "HawkScan-$hawkscanVersion")
        accept(ContentType.Application.Json)
      }

      if (retry) {
        handleResponse(
          resp,
          attempt,
          uri,
          block = block
        )
      } else block(resp)
    }
  }

  @ExperimentalCoroutinesApi
  suspend fun <T> handleResponse(
    resp: HttpResponse,
    attempt: Int,
    uri: String,
    postBody: Message? = null,
    block: suspend (HttpResponse) -> T
  ): T {
    // Only a 401 is retried; every other status goes straight to block. Reissues at attempt 2 and
    // later wait 5 seconds first.
    if (resp.status == HttpStatusCode.Unauthorized) {
      if (attempt > 1) {
        delay(1000 * RETRY_DELAY_SECONDS.toLong())
      }
    } else {
      return block(resp)
    }

    // Trace: the 401 at attempt 3 is reissued as attempt 4, and the 401 at attempt 4 throws after
    // the delay.
    if (attempt > MAX_RETRIES) {
      throw TimeoutException("Timeout trying to send authorized request after $attempt attempts.")
    }
    refreshToken(true)

    // The reissued request runs its own handleResponse, so retries chain. An error in the result
    // is rethrown; otherwise its value is returned.
    return with(asyncScope) {
      val result = if (postBody != null) {
        blockAndTackle(postAsync(uri, postBody, attempt + 1, block = block))
      } else {
        blockAndTackle(getAsync(uri, true, attempt + 1, block = block))
      }
      result.error?.let { throw it }
      result.value!!
    }
  }

  /**
   * Only a 404 raises an exception here; other non-2xx statuses pass through when the client does
   * not throw on them.
   */
  @ExperimentalCoroutinesApi
  fun handleResponseStatus(resp: HttpResponse) {
    when {
      resp.status == HttpStatusCode.NotFound -> {
        throw HawkStatusCodeException(
          "Resource not found ${resp.request.url}",
          null,
          null,
          resp.status
        )
      }
    }
  }
}
