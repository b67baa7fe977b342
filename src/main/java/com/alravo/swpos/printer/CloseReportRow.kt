/*
 * One labelled value on a close report, optionally printed bold.
 */
package com.alravo.swpos.printer

data class CloseReportRow(
    val label: String,
    val value: String,
    val bold: Boolean = false
)
