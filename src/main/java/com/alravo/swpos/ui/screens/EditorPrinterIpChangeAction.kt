/*
 * Text callback forwarding each edited printer IP string to the view model, unparsed.
 */
package com.alravo.swpos.ui.screens

internal class EditorPrinterIpChangeAction(
    private val viewModel: SettingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onEditorPrinterIpChange(value)
    }
}
