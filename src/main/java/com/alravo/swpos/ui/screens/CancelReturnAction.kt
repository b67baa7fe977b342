/*
 * Adapts viewModel.cancelReturn into a no-argument callback for UI handlers.
 */
package com.alravo.swpos.ui.screens

internal class CancelReturnAction(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelReturn()
    }
}
