/*
 * Forwards each Boolean given to invoke straight to the view model's onWhatsAppReceiptToggle.
 */
package com.alravo.swpos.ui.screens

internal class WhatsAppReceiptToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onWhatsAppReceiptToggle(localValue)
}
