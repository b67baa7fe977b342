/*
 * Sends heartbeat JSON with a token from a coroutine, returning a HeartbeatPostResult.
 */
package com.alravo.swpos.network

interface HeartbeatPoster {
    suspend fun post(token: String, json: String): HeartbeatPostResult
}
