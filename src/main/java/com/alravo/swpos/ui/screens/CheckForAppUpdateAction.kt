/*
 * Wraps the view model's app-update check as a no-argument callback for the UI.
 */
package com.alravo.swpos.ui.screens

internal class CheckForAppUpdateAction(private val viewModel: SettingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkForAppUpdate()
    }
}
