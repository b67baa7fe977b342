/*
 * Wraps the view model's sendReceiptWhatsApp call as a no-argument callback.
 */
package com.alravo.swpos.ui.screens

internal class SendReceiptWhatsAppAction(
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendReceiptWhatsApp()
    }
}
