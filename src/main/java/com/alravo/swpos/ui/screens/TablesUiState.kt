/*
 * Holds the tables screen state. It starts out loading, with empty lists and no floor, table or
 * error set.
 */
package com.alravo.swpos.ui.screens

data class TablesUiState(
    val isLoading: Boolean = true,
    val tables: List<RestaurantTable> = emptyList(),
    val floors: List<RestaurantFloor> = emptyList(),
    val selectedFloorUuid: String? = null,
    val selectedTableUuid: String? = null,
    val errorMessage: String? = null,
)
