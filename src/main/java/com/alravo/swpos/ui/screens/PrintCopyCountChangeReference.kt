/*
 * Passes the raw String it receives straight to the view model's onPrintCopyCountChange.
 */
package com.alravo.swpos.ui.screens

internal class PrintCopyCountChangeReference(private val viewModel: SettingViewModel) : Function1<String, Unit> {
    override fun invoke(localValue: String) = viewModel.onPrintCopyCountChange(localValue)
}
