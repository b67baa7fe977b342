/*
 * Zero-argument callback that asks the view model to send a test print.
 */
package com.alravo.swpos.ui.screens

internal class SendTestPrintAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendTestPrint()
    }
}
