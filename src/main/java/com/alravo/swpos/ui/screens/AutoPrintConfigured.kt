/*
 * Reports whether receipt printing is configured by asking ReceiptPrinter with the application
 * context and the readable database.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.printer.ReceiptPrinter

internal class AutoPrintConfigured(
  private val viewModel: PosViewModel,
) {
  suspend operator fun invoke(): Boolean =
      ReceiptPrinter.isPrintConfigured(
          viewModel.getApplication<Application>(),
          viewModel.dbHelper.readableDatabase,
      )
}
