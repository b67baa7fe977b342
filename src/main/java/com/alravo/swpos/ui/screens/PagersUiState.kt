/*
 * Screen state for the pager list, which starts loading with no rows.
 */
package com.alravo.swpos.ui.screens

data class PagersUiState(
    val isLoading: Boolean = true,
    val rows: List<PagerRowUi> = emptyList(),
    val nowMillis: Long = 0L,
    val loadError: String? = null
)
