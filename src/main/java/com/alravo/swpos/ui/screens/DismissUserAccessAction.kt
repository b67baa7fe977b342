/*
 * Zero-argument callback that calls dismissUserAccess on the held view model.
 */
package com.alravo.swpos.ui.screens

internal class DismissUserAccessAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUserAccess()
    }
}
