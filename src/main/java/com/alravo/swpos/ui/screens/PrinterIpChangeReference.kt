/*
 * Forwards each String it receives unchanged to the view model's onPrinterIpChange.
 */
package com.alravo.swpos.ui.screens

internal class PrinterIpChangeReference(private val viewModel: SettingViewModel) : Function1<String, Unit> {
    override fun invoke(localValue: String) = viewModel.onPrinterIpChange(localValue)
}
