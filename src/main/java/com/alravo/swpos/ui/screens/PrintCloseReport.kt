/*
 * Prints a close report by passing the application context and a readable database handle to
 * CloseReportPrinter, returning its Result.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.printer.CloseReport
import com.alravo.swpos.printer.CloseReportPrinter

suspend fun ClosingViewModel.printCloseReport(report: CloseReport): Result<Unit> {
    val app = getApplication<Application>()
    val db = dbHelper.readableDatabase
    return CloseReportPrinter.print(app, db, report)
}
