/*
 * Zero-argument callback forwarding a settings PIN backspace press to the view model.
 */
package com.alravo.swpos.ui.screens

internal class SettingsPinBackspaceAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onSettingsPinBackspace()
    }
}
