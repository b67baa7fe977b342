/*
 * Text callback forwarding the edited port as raw text, without parsing, to the view model.
 */
package com.alravo.swpos.ui.screens

internal class EditorPrinterPortChangeAction(
    private val viewModel: SettingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onEditorPrinterPortChange(value)
    }
}
