/*
 * Zero-argument callback forwarding a settings PIN clear press to the view model.
 */
package com.alravo.swpos.ui.screens

internal class SettingsPinClearAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onSettingsPinClear()
    }
}
