/*
 * Pairs a uuid with an optional name, which stays null when absent.
 */
package com.alravo.swpos.network

data class RestaurantNamedDto(
    val uuid: String = "",
    val name: String? = null
)
