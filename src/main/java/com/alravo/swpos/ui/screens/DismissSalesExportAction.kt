/*
 * Zero-argument callback asking the view model to dismiss the sales export.
 */
package com.alravo.swpos.ui.screens

internal class DismissSalesExportAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSalesExport()
    }
}
