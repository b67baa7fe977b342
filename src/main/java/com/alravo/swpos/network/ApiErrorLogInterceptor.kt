/*
 * Logs failed API calls and hands each response back unchanged. An unsuccessful HTTP response is
 * logged with a preview of the request body and the peeked response body. Exceptions from
 * proceeding are logged with their message and then rethrown.
 */
package com.alravo.swpos.network

import com.alravo.swpos.util.AppErrorLog
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * Loggt API-Fehler (nicht erfolgreiche HTTP-Antworten oder Verbindungsfehler).
 */
class ApiErrorLogInterceptor : Interceptor {

    private companion object {
        /**
         * Caps the response peek at 64 KiB, so a large error body is never fully buffered for
         * logging.
         */
        const val MAX_PEEK_BYTES: Long = 65_536

        /**
         * Captures the string value of a JSON "token" field and allows whitespace around the
         * colon.
         */
        val TOKEN_JSON = Regex("\"token\"\\s*:\\s*\"([^\"]*)\"")
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.method
        val url = request.url.toString()
        try {
            val response = chain.proceed(request)
            if (!response.isSuccessful) {
                val body = try {
                    // peekBody reads a copy, so the caller can still consume the body. A read
                    // failure gives null, which is logged as "(empty)".
                    response.peekBody(MAX_PEEK_BYTES).string()
                } catch (_: Exception) {
                    null
                }
                val title = "$method $url → HTTP ${response.code}"
                val detail = buildString {
                    val requestPreview = requestBodyPreview(request)
                    if (!requestPreview.isNullOrBlank()) {
                        append("Request: ").append(requestPreview).append('\n')
                    }
                    append("Response: ").append(body?.takeIf { it.isNotBlank() } ?: "(empty)")
                }
                AppErrorLog.api(title, redactSecrets(detail))
            }
            return response
        } catch (e: Exception) {
            val title = "$method $url failed"
            val detail = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            AppErrorLog.api(title, detail)
            // The exception is rethrown, so callers still see the original failure after it is
            // logged.
            throw e
        }
    }

    /**
     * Writes the body into a buffer and keeps at most 4000 characters. Returns null when there is
     * no body, the text is blank or writing fails.
     */
    private fun requestBodyPreview(request: Request): String? {
        val body = request.body ?: return null
        return try {
            val buffer = Buffer()
            body.writeTo(buffer)
            buffer.readUtf8().take(4000).takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    // Kürzt Token-Werte in JSON-Texten auf die ersten 8 Zeichen.
    private fun redactSecrets(text: String): String =
        TOKEN_JSON.replace(text) { match ->
            val token = match.groupValues[1]
            // For example, a token "abcdefghijkl" is logged as "abcdefgh", and the rewritten field
            // has no spaces.
            val preview = token.take(8)
            "\"token\":\"$preview\""
        }
}
