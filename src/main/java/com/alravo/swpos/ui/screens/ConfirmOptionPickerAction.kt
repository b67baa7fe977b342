/*
 * Wraps the view model's confirmOptionPicker call as a no-argument click callback.
 */
package com.alravo.swpos.ui.screens

internal class ConfirmOptionPickerAction(
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmOptionPicker()
    }
}
