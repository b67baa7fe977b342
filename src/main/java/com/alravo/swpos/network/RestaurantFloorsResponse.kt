/*
 * Wraps the floors from getFloors, which default to an empty list.
 */
package com.alravo.swpos.network

data class RestaurantFloorsResponse(
    val floors: List<RestaurantFloorDto> = emptyList()
)
