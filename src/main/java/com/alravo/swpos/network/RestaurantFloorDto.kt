/*
 * Describes one floor by its uuid, optional name and table count.
 */
package com.alravo.swpos.network

data class RestaurantFloorDto(
    val uuid: String = "",
    val name: String? = null,
    val tables_count: Int = 0
)
