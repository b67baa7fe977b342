/*
 * Zero-argument callback that calls clearSettingsPin on the held view model.
 */
package com.alravo.swpos.ui.screens

internal class ClearSettingsPinAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSettingsPin()
    }
}
