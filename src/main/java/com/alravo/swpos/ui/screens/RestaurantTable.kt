/*
 * Describes a table with its seat count; the floor and location fields may be null.
 */
package com.alravo.swpos.ui.screens

data class RestaurantTable(
    val uuid: String,
    val name: String,
    val seats: Int,
    val floorUuid: String?,
    val floorName: String?,
    val locationName: String?
)
