/*
 * Zero-argument callback that calls dismissSwPicker on the held view model.
 */
package com.alravo.swpos.ui.screens

internal class DismissSwPickerAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSwPicker()
    }
}
