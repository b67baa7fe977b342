/*
 * A no-argument function object whose only action is calling clearSettingsPin on the view model.
 */
package com.alravo.swpos.ui.screens

private class ClearSettingsPinReference(private val viewModel: SettingViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.clearSettingsPin()
}
