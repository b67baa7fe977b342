/*
 * A pager as the server keeps it: status, how often it was called and whether the guest
 * acknowledged it.
 */
package com.alravo.swpos.network

data class RestaurantPagerResponse(
    val uuid: String = "",
    val number: String = "",
    val client_token: String? = null,
    val status: Int = 0,
    val call_count: Int = 0,
    val last_called_at: String? = null,
    val acknowledged: Boolean? = null,
    val acknowledged_at: String? = null
)
