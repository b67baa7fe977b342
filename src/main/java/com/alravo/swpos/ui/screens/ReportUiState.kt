/*
 * Holds the report screen's state: chosen range, sale totals in cents, per-payment and
 * per-employee breakdowns, and a loading flag.
 */
package com.alravo.swpos.ui.screens

data class ReportUiState(
    val selectedRange: ReportRange = ReportRange.TODAY,
    val totalSalesCount: Int = 0,
    val totalSalesCents: Long = 0,
    val byPaymentType: List<Pair<String, Long>> = emptyList(),
    val byEmployee: List<Triple<Int, String, Long>> = emptyList(),
    val isLoading: Boolean = false
)
