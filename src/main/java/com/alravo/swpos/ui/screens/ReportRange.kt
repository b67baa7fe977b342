/*
 * Report date range presets: today, the current week and the current month.
 */
package com.alravo.swpos.ui.screens

/** Date range presets for reports. */
enum class ReportRange {
    TODAY,
    THIS_WEEK,
    THIS_MONTH,
}
