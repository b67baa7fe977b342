/*
 * Describes one order type with a numeric status and a nullable selected flag.
 */
package com.alravo.swpos.network

data class RestaurantOrderTypeDto(
    val name: String? = null,
    val uuid: String? = null,
    val status: Int = 0,
    val selected: Boolean? = null
)
