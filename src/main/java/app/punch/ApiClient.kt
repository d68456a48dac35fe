/*
 * Server calls go through request, which adds the stored token and moves the blocking sendRequest
 * onto the IO dispatcher. sendRequest opens one HttpURLConnection per call and always disconnects
 * it. Any exception is kept in lastFailure and turned into code 0. describeError maps a code to
 * text for the user, and for code 0 it uses that kept exception.
 */
package app.punch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/**
 * JSON over HTTP to the paired store server. Requests never throw: a failure without an HTTP
 * answer comes back as code 0, and [describeError] tells what went wrong.
 */
class ApiClient(val config: AppConfig, val clock: ServerClock) {
    /**
     * Volatile, so a read on another thread sees the latest write. It holds the most recent
     * failure of any request and is never cleared by a success.
     */
    @Volatile
    private var lastFailure: Throwable? = null

    /** The server every relative path goes to; blank while unpaired. */
    fun baseUrl(): String = config.serverUrl

    /** Sends [body] to `baseUrl() + path` with this kiosk's token, off the main thread. */
    suspend fun request(path: String, method: String, body: String?): HttpResult =
        withContext(Dispatchers.IO) {
            // The token is read on every call, so a new pairing takes effect at once. A blank base
            // URL makes the URL invalid and ends as code 0.
            sendRequest(baseUrl() + path, method, config.prefs.getString("api_token", null), body)
        }

    /** Blocking request to an absolute [url]; [token] is sent as a bearer token when given. */
    fun sendRequest(url: String, method: String, token: String?, body: String?): HttpResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Waits at most 10 s to connect and 20 s for data.
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Codes of 400 and up are read from the error stream, so the server's error body still
            // reaches the caller; a missing stream gives an empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            HttpResult(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } catch (e: Exception) {
            lastFailure = e
            HttpResult(0, "")
        } finally {
            connection?.disconnect()
        }
    }

    /** A short Thai text for an HTTP code; code 0 tells the last transport failure. */
    fun describeError(code: Int): String = when (code) {
        0 -> when (lastFailure) {
            is SocketTimeoutException -> "หมดเวลารอเซิร์ฟเวอร์"
            is UnknownHostException -> "หาเซิร์ฟเวอร์ไม่พบ"
            is IOException -> "ไม่มีการเชื่อมต่อ"
            // null means no request of this client has failed yet.
            null -> "ยังไม่ได้เชื่อมต่อ"
            else -> lastFailure?.javaClass?.simpleName ?: "ไม่มีการเชื่อมต่อ"
        }
        401, 403 -> "ไม่ได้รับสิทธิ์ (HTTP $code)"
        404 -> "ไม่พบปลายทาง (HTTP 404)"
        in 500..599 -> "เซิร์ฟเวอร์ขัดข้อง (HTTP $code)"
        else -> "HTTP $code"
    }
}
