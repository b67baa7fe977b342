/*
 * One restaurant table with its seats (the server spells the field total_seates) and its floor and
 * location.
 */
package com.alravo.swpos.network

data class RestaurantTableDto(
    val uuid: String = "",
    val name: String? = null,
    val total_seates: Int = 0,
    val floor_uuid: String? = null,
    val floor_name: String? = null,
    val location_uuid: String? = null,
    val location_name: String? = null
)
