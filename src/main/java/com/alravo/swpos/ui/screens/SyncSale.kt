/*
 * Finishes a saved sale. Without a subdomain and key it logs the skip and still auto-prints.
 * Otherwise it syncs through the repository, rereads the sale, updates the receipt-link UI and
 * auto-prints. WhatsApp is sent only if it is enabled, the customer has a phone, and the reread
 * row is SYNCED with a positive server id. In every other case it shows the not-synced error.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.R
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.util.PhoneDigits
import kotlinx.coroutines.flow.update

/** Attempts server sync (v1) and surfaces receipt + optional WhatsApp state for [localId]. */
internal suspend fun PosViewModel.syncSale(
    localId: Long,
    whatsappEnabled: Boolean,
    hasCustomerPhone: Boolean,
    dialCode: String,
    customerPhone: String
) {
    val subdomain = apiConfigStore.getSubdomain()
    val apiKey = apiConfigStore.getApiKey()
    if (subdomain.isNullOrBlank() || apiKey.isNullOrBlank()) {
        AppErrorLog.app("Sale #$localId sync skipped: missing API subdomain or key")
        // The error is set only when a WhatsApp send was expected, so sales with WhatsApp disabled
        // or no phone keep their current state.
        if (whatsappEnabled && hasCustomerPhone) {
            _uiState.update {
                it.copy(
                    whatsappState = WhatsAppUiState.ERROR,
                    whatsappMessage = appString(R.string.pos_whatsapp_not_synced)
                )
            }
        }
        maybeAutoPrint(localId)
        return
    }
    val api = RetrofitFactory.create(subdomain)
    salesRepository.trySync(localId, api, apiKey, dbHelper.writableDatabase, RetrofitFactory.v1SalesUrl(subdomain))
    // The sale is reread after trySync so its status and server id reflect the sync attempt.
    val sale = salesRepository.getSale(dbHelper.readableDatabase, localId)
    applyReceiptUrlUi(sale)
    maybeAutoPrint(localId)
    if (whatsappEnabled && hasCustomerPhone) {
        val serverId = sale?.serverSaleId ?: 0
        if (sale?.syncStatus == "SYNCED" && serverId > 0) {
            val mobile = PhoneDigits.toWhatsAppMobile(dialCode, customerPhone)
            performWhatsApp(localId, mobile, api, apiKey)
        } else {
            _uiState.update {
                it.copy(
                    whatsappState = WhatsAppUiState.ERROR,
                    whatsappMessage = appString(R.string.pos_whatsapp_not_synced)
                )
            }
        }
    }
}
