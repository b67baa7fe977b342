/*
 * Wraps the view model's printReceiptManually call as a no-argument callback.
 */
package com.alravo.swpos.ui.screens

internal class PrintReceiptManuallyAction(
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.printReceiptManually()
    }
}
