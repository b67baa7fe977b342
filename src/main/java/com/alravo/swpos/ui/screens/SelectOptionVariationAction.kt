/*
 * Passes the tapped variation index unchanged to the view model's selectOptionVariation.
 */
package com.alravo.swpos.ui.screens

internal class SelectOptionVariationAction(
    private val viewModel: PosViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.selectOptionVariation(value)
    }
}
