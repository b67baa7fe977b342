/*
 * Reply to a WhatsApp send, reporting whether it was sent or failed.
 */
package com.alravo.swpos.network

data class WhatsAppSaleResponse(
    val sale_id: Int = 0,
    val mobile: String? = null,
    val receipt_url: String? = null,
    val sent: Boolean = false,
    val error: String? = null
)
