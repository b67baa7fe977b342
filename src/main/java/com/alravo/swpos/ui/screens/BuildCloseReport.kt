/*
 * Builds a close report from closing UI state by delegating to closeReport.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.printer.CloseReport

fun ClosingViewModel.buildCloseReport(current: ClosingUiState, registerId: Int): CloseReport =
    closeReport(current, registerId)
