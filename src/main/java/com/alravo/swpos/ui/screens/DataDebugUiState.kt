/*
 * Immutable table-browser state: per-table counts, the chosen table's rows as column-to-text maps,
 * and a query; loading starts true.
 */
package com.alravo.swpos.ui.screens

data class DataDebugUiState(
    val tableNames: List<String> = emptyList(),
    val tableCounts: Map<String, Int> = emptyMap(),
    val selectedTable: String = "",
    val rows: List<Map<String, String?>> = emptyList(),
    val rowCount: Int = 0,
    val columnNames: List<String> = emptyList(),
    val query: String = "",
    val isLoading: Boolean = true,
)
