/*
 * Forwards a no-argument UI callback to the view model's addToOpenTab.
 */
package com.alravo.swpos.ui.screens

internal class AddToOpenTabAction(
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.addToOpenTab()
    }
}
