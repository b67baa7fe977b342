/*
 * Zero-argument callback that calls dismissSwPicker on the held view model.
 */
package com.alravo.swpos.ui.screens

private class DismissSwPickerAction(
    private val viewModel: SettingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSwPicker()
    }
}
