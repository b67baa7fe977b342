/*
 * Invoking it with a Boolean calls the view model's onPrintAfterHoldSalesToggle with that same
 * value.
 */
package com.alravo.swpos.ui.screens

internal class PrintAfterHoldSalesToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onPrintAfterHoldSalesToggle(localValue)
}
