/*
 * Posts a device heartbeat JSON body with a bearer token and maps the HTTP outcome to a
 * HeartbeatPostResult. The blocking OkHttp call runs on the IO dispatcher and is tied to the
 * calling coroutine's job, so cancelling the coroutine cancels the request. Any status other than
 * 200, 201, 401 or 422 yields Skip with that code, and any exception other than cancellation
 * yields Skip with a null code.
 */
package com.alravo.swpos.network

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp-based implementation of [HeartbeatPoster].
 */
class OkHttpHeartbeatPoster(
    private val httpClient: OkHttpClient = sharedClient
) : HeartbeatPoster {

    override suspend fun post(token: String, json: String): HeartbeatPostResult {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(ENDPOINT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $token")
                .post(json.toRequestBody(JSON_MEDIA))
                .build()

            val call = httpClient.newCall(request)
            // A non-null cause means the coroutine was cancelled or failed, so cancelling the call
            // makes the blocking execute fail rather than wait for a timeout.
            coroutineContext.job.invokeOnCompletion { cause ->
                if (cause != null) call.cancel()
            }

            try {
                // The body is read for every status so that use always consumes and closes it,
                // though only the 422 branch needs it.
                call.execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    when (resp.code) {
                        200, 201 -> HeartbeatPostResult.Ok
                        401      -> HeartbeatPostResult.Unauthorized
                        422      -> HeartbeatPostResult.Invalid(
                            errors = DeviceHeartbeatPayload.errorsText(body)
                        )
                        else     -> HeartbeatPostResult.Skip(resp.code)
                    }
                }
            } catch (e: CancellationException) {
                throw e                                       // never absorb coroutine cancel
            } catch (e: Exception) {
                // IOException (network down, DNS fail), ProtocolException, etc.
                HeartbeatPostResult.Skip(httpCode = null)
            }
        }
    }

    private companion object {
        val ENDPOINT: String get() =
            System.getProperty("swpos.heartbeat.url", "https://portal.pos-vendor.example/api/v1/devices/heartbeat")

        val JSON_MEDIA = "application/json".toMediaType()

        /**
         * A 12-second call timeout caps the whole exchange, even when connect, write and read each
         * stay within their own 10 seconds.
         */
        val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }
}
