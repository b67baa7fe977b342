/*
 * Holds search text, displayed rows and a loading flag that starts true.
 */
package com.alravo.swpos.ui.screens

data class ItemsUiState(
    val searchQuery: String = "",
    val items: List<ItemDisplayRow> = emptyList(),
    val isLoading: Boolean = true
)
