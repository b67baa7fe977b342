/*
 * Passes its String argument as is to the captured view model's onPrinterPortChange.
 */
package com.alravo.swpos.ui.screens

internal class PrinterPortChangeReference(private val viewModel: SettingViewModel) : Function1<String, Unit> {
    override fun invoke(localValue: String) = viewModel.onPrinterPortChange(localValue)
}
