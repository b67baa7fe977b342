/*
 * Zero-argument callback that calls confirmRestore on the held view model.
 */
package com.alravo.swpos.ui.screens

internal class ConfirmRestoreAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmRestore()
    }
}
