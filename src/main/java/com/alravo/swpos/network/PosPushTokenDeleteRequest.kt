package com.alravo.swpos.network

/**
 * Request body identifying a push-token registration to remove:
 * the resource UUID and the token itself.
 */
data class PosPushTokenDeleteRequest(
    val res_uuid: String,
    val token: String
)
