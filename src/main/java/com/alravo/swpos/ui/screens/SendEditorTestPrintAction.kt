/*
 * Zero-argument callback asking the view model to send the editor's test print.
 */
package com.alravo.swpos.ui.screens

internal class SendEditorTestPrintAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendEditorTestPrint()
    }
}
