/*
 * Wraps the view model's dismissOptionPicker call as a no-argument click callback.
 */
package com.alravo.swpos.ui.screens

internal class DismissOptionPickerAction(
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOptionPicker()
    }
}
