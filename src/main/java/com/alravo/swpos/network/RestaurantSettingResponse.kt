/*
 * The value of one merchant setting, read by key.
 */
package com.alravo.swpos.network

data class RestaurantSettingResponse(
    val value: String? = null
)
