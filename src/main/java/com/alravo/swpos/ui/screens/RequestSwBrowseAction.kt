/*
 * Zero-argument callback that calls requestSwBrowse on the held view model.
 */
package com.alravo.swpos.ui.screens

internal class RequestSwBrowseAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestSwBrowse()
    }
}
