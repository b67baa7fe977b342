/*
 * Lists the possible outcomes of posting a heartbeat; Skip may carry a null HTTP code.
 */
package com.alravo.swpos.network

sealed interface HeartbeatPostResult {
    data object Ok : HeartbeatPostResult

    data object Unauthorized : HeartbeatPostResult

    data class Invalid(val errors: String) : HeartbeatPostResult

    data class Skip(val httpCode: Int?) : HeartbeatPostResult
}
