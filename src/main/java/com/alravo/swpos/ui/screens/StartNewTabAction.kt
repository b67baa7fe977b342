/*
 * Forwards a no-argument UI callback to the view model's startNewTab.
 */
package com.alravo.swpos.ui.screens

internal class StartNewTabAction(
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startNewTab()
    }
}
