/*
 * Loads delivery provider options from the readable database for use as the payment provider list.
 */
package com.alravo.swpos.ui.screens

internal class LoadPaymentProviders(
  private val viewModel: PosViewModel,
) {
  suspend operator fun invoke(): List<DeliveryProviderOption> =
      viewModel.loadDeliveryProviders(viewModel.dbHelper.readableDatabase)
}
