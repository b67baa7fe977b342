/*
 * Zero-argument callback that calls cancelRestore on the held view model.
 */
package com.alravo.swpos.ui.screens

internal class CancelRestoreAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelRestore()
    }
}
