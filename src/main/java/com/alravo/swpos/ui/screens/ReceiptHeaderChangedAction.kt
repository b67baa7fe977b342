/*
 * Text callback passing each new receipt header value straight to the view model.
 */
package com.alravo.swpos.ui.screens

internal class ReceiptHeaderChangedAction(
    private val viewModel: SettingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onReceiptHeaderChanged(value)
    }
}
