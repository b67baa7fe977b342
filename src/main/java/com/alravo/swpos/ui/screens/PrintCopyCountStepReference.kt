/*
 * Forwards its Int argument unchanged to the view model's onPrintCopyCountStep handler.
 */
package com.alravo.swpos.ui.screens

internal class PrintCopyCountStepReference(private val viewModel: SettingViewModel) : Function1<Int, Unit> {
    override fun invoke(localValue: Int) = viewModel.onPrintCopyCountStep(localValue)
}
