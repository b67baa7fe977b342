/*
 * Zero-argument callback that asks the view model to save the printer configuration.
 */
package com.alravo.swpos.ui.screens

internal class SavePrinterConfigAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.savePrinterConfig()
    }
}
