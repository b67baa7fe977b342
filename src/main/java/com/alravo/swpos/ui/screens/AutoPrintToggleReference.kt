/*
 * Forwards each Boolean argument unchanged to onAutoPrintToggle on the captured SettingViewModel.
 */
package com.alravo.swpos.ui.screens

internal class AutoPrintToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onAutoPrintToggle(localValue)
}
