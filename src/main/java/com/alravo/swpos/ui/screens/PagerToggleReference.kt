/*
 * Forwards its Boolean argument unchanged to the captured view model's onPagerToggle.
 */
package com.alravo.swpos.ui.screens

internal class PagerToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onPagerToggle(localValue)
}
