/*
 * Saves the current cart as a held sale and returns the hold id. That id is paired with any server
 * sale id already linked to the hold.
 */
package com.alravo.swpos.ui.screens

internal class HoldCurrentSaveHold(
  private val viewModel: PosViewModel,
  private val existingHoldId: Long?,
  private val customer: CustomerRow?,
  private val displayName: String?,
  private val state: PosUiState,
) {
  suspend operator fun invoke(): Pair<Long, Int?> {
        val existingId = existingHoldId
        // The hold is updated in place only when an id is given and updateHeldSale returns true.
        // Otherwise a new hold is created: for example, false for id 5 yields a new id paired with
        // null.
        if (existingId != null &&
          viewModel.holdRepository.updateHeldSale(
            viewModel.dbHelper.writableDatabase,
            existingId,
            customer?.personId,
            displayName,
            state.cartItems,
            state.cartTotals.totalCents,
            state.selectedTableName,
            state.selectedTableUuid,
          )
        ) {
          return existingId to
            viewModel.holdRepository.serverSaleId(viewModel.dbHelper.writableDatabase, existingId)
        }
        return viewModel.holdRepository.holdSale(
          viewModel.dbHelper.writableDatabase,
          customerId = customer?.personId,
          customerDisplayName = displayName,
          cartItems = state.cartItems,
          subtotalCents = state.cartTotals.totalCents,
          tableName = state.selectedTableName,
          tableUuid = state.selectedTableUuid,
        ) to null
  }
}
