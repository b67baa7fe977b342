/*
 * Reloads the selected customer by id, keeping the given row when the lookup returns null.
 */
package com.alravo.swpos.ui.screens

internal class LoadEditedCustomer(
  private val viewModel: PosViewModel,
  private val selected: CustomerRow,
) {
  suspend operator fun invoke(): CustomerRow = viewModel.loadCustomerById(selected.personId) ?: selected
}
