/*
 * Wraps a list of order types, which is empty unless types are given.
 */
package com.alravo.swpos.network

data class RestaurantOrderTypesResponse(
    val order_types: List<RestaurantOrderTypeDto> = emptyList()
)
