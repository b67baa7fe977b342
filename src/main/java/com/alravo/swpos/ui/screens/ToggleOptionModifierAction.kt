/*
 * Passes the tapped modifier index unchanged to the view model's toggleOptionModifier.
 */
package com.alravo.swpos.ui.screens

internal class ToggleOptionModifierAction(
    private val viewModel: PosViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.toggleOptionModifier(value)
    }
}
