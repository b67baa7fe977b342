/*
 * Text callback forwarding each edited printer name to the view model unchanged.
 */
package com.alravo.swpos.ui.screens

internal class EditorPrinterNameChangeAction(
    private val viewModel: SettingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onEditorPrinterNameChange(value)
    }
}
