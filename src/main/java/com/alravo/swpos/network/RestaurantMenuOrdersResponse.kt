/*
 * Wraps a list of order responses, which is empty unless orders are given.
 */
package com.alravo.swpos.network

data class RestaurantMenuOrdersResponse(
    val orders: List<RestaurantMenuOrderResponse> = emptyList()
)
