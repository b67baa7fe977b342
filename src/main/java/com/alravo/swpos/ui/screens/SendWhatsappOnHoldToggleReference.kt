/*
 * Each call hands its Boolean, unchanged, to onSendWhatsappOnHoldToggle on the view model it
 * holds.
 */
package com.alravo.swpos.ui.screens

internal class SendWhatsappOnHoldToggleReference(private val viewModel: SettingViewModel) : Function1<Boolean, Unit> {
    override fun invoke(localValue: Boolean) = viewModel.onSendWhatsappOnHoldToggle(localValue)
}
