/*
 * Groups a restaurant's tables with its floor and location lists, each defaulting to empty.
 */
package com.alravo.swpos.network

data class RestaurantTablesResponse(
    val tables: List<RestaurantTableDto> = emptyList(),
    val floors: List<RestaurantNamedDto> = emptyList(),
    val locations: List<RestaurantNamedDto> = emptyList()
)
