/*
 * Character callback forwarding each entered settings PIN digit to the view model.
 */
package com.alravo.swpos.ui.screens

internal class SettingsPinDigitAction(
    private val viewModel: SettingViewModel,
) : (Char) -> Unit {
    override fun invoke(value: Char) {
        viewModel.onSettingsPinDigit(value)
    }
}
