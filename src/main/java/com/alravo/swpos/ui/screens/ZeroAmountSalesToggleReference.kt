/*
 * Forwards every Boolean given to invoke, untouched, to the wrapped view model's
 * onZeroAmountSalesToggle.
 */
package com.alravo.swpos.ui.screens

internal class ZeroAmountSalesToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onZeroAmountSalesToggle(localValue)
}
