/*
 * Callback passing the selected sales batch filter unchanged to the view model's export
 * confirmation.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.SalesBatchFilter

internal class ConfirmSalesExportAction(
    private val viewModel: SettingViewModel,
) : (SalesBatchFilter) -> Unit {
    override fun invoke(value: SalesBatchFilter) {
        viewModel.confirmSalesExport(value)
    }
}
