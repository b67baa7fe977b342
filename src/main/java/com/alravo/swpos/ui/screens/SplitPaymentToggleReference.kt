/*
 * Calling this function object forwards its Boolean argument directly to
 * SettingViewModel.onSplitPaymentToggle.
 */
package com.alravo.swpos.ui.screens

internal class SplitPaymentToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onSplitPaymentToggle(localValue)
}
