/*
 * Passes each edit of the WhatsApp local number text to the view model unchanged.
 */
package com.alravo.swpos.ui.screens

internal class OnWhatsappLocalNumberChangeAction(
    private val viewModel: PosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onWhatsappLocalNumberChange(value)
    }
}
