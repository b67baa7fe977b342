/*
 * A titled group of close report rows, kept in list order.
 */
package com.alravo.swpos.printer

data class CloseReportSection(
    val title: String,
    val rows: List<CloseReportRow>
)
