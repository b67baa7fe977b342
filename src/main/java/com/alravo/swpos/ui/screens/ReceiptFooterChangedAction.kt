/*
 * Text callback passing each new receipt footer value straight to the view model.
 */
package com.alravo.swpos.ui.screens

internal class ReceiptFooterChangedAction(
    private val viewModel: SettingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onReceiptFooterChanged(value)
    }
}
