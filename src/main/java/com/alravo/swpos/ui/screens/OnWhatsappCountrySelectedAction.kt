/*
 * Passes the chosen country string unchanged to the view model's WhatsApp country handler.
 */
package com.alravo.swpos.ui.screens

internal class OnWhatsappCountrySelectedAction(
    private val viewModel: PosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onWhatsappCountrySelected(value)
    }
}
