/*
 * Immutable screen state whose defaults are empty strings and false flags, so a fresh instance
 * reports offline and not a restaurant.
 */
package com.alravo.swpos.ui.screens

data class MainUiState(
    val companyName: String = "",
    val username: String = "",
    val locationName: String = "",
    val registerName: String = "",
    val isOnline: Boolean = false,
    val isRestaurant: Boolean = false
)
