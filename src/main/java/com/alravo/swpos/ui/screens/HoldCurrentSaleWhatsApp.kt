/*
 * Sends a WhatsApp message for a synced server sale and returns the sync helper's string result.
 * The customer phone is first normalised with the default country's dial code. A missing API
 * config returns a localised error instead.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.R
import com.alravo.swpos.util.PhoneDigits

internal class HoldCurrentSaleWhatsApp(
  private val viewModel: PosViewModel,
  private val serverSaleId: Int,
  private val customerPhone: String?,
) {
  suspend operator fun invoke(): String? {
        val api = viewModel.suspendedHoldSync.api(viewModel.apiConfigStore)
        if (api == null) {
          return viewModel.appString(R.string.pos_api_not_configured)
        }
        val code = viewModel.loadDefaultCountry().dialCode
        return viewModel.suspendedHoldSync.sendWhatsApp(
          api.first,
          api.second,
          serverSaleId,
          PhoneDigits.toWhatsAppMobile(code, customerPhone),
        )
  }
}
