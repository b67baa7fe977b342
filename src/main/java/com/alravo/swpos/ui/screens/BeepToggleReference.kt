/*
 * Passes the Boolean it receives straight through to the view model's onBeepToggle.
 */
package com.alravo.swpos.ui.screens

internal class BeepToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onBeepToggle(localValue)
}
