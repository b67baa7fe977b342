package com.alravo.swpos.network

/**
 * Payload registering a POS push token for a resource.
 */
data class PosPushTokenRequest(
    val res_uuid: String,
    val token: String,
    val platform: String,
    val device_name: String
)
