/*
 * Wraps the view model's startNewSale call as a no-argument callback.
 */
package com.alravo.swpos.ui.screens

internal class StartNewSaleAction(
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startNewSale()
    }
}
