/*
 * Prints a held-sale receipt through ReceiptPrinter and returns its Result. The hold id, customer,
 * cart items and table name come from the UI state, and the cashier and location come from the
 * session.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.printer.ReceiptPrinter

internal class HoldCurrentSalePrint(
  private val viewModel: PosViewModel,
  private val holdId: Long,
  private val customer: CustomerRow?,
  private val displayName: String?,
  private val state: PosUiState,
) {
  suspend operator fun invoke(): Result<Unit> =
        ReceiptPrinter.printHeldSale(
          viewModel.getApplication<Application>(),
          viewModel.dbHelper.readableDatabase,
          holdId = holdId,
          customerId = customer?.personId,
          customerName = displayName,
          employeeUsername = viewModel.sessionStore.getEmployeeUsername().orEmpty(),
          locationId = viewModel.sessionStore.getLocationId(),
          cartItems = state.cartItems,
          tableName = state.selectedTableName,
        )
}
