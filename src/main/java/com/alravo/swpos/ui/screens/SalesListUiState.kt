/*
 * Holds one immutable snapshot of the sales screen: date range, status filter, rows, selection,
 * reprint and sync progress.
 */
package com.alravo.swpos.ui.screens

import java.time.LocalDate

/**
 * Date defaults read the clock at construction, so fromDate falls 30 days before that day.
 */
public data class SalesListUiState(
    val fromDate: LocalDate = LocalDate.now().minusDays(30),
    val toDate: LocalDate = LocalDate.now(),
    val statusFilter: String = "ALL",
    val sales: List<SaleListRow> = emptyList(),
    val selectedSaleDetail: SaleDetailRow? = null,
    val reprintStatus: String? = null,
    val resyncingSaleIds: Set<Long> = emptySet(),
    val resyncingAll: Boolean = false,
    val syncMessage: String? = null,
    val syncMessageIsError: Boolean = false,
    val taxEnabled: Boolean = false
)
