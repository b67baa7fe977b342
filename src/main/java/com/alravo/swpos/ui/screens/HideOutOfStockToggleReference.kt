/*
 * Invoking it with a Boolean simply calls onHideOutOfStockToggle on the view model it captured.
 */
package com.alravo.swpos.ui.screens

internal class HideOutOfStockToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onHideOutOfStockToggle(localValue)
}
