/*
 * Passes its Boolean argument as is to the captured view model's onSyncHoldSalesToggle.
 */
package com.alravo.swpos.ui.screens

internal class SyncHoldSalesToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onSyncHoldSalesToggle(localValue)
}
