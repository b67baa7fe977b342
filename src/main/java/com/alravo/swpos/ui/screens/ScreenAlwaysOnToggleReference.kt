/*
 * Each Boolean passed to invoke goes straight to the view model's onScreenAlwaysOnToggle.
 */
package com.alravo.swpos.ui.screens

internal class ScreenAlwaysOnToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onScreenAlwaysOnToggle(localValue)
}
