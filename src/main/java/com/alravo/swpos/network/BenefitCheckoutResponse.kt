/*
 * Checkout reply that accepts alternate field spellings.
 */
package com.alravo.swpos.network

data class BenefitCheckoutResponse(
    val reference: String? = null,
    val qr_data: String? = null,
    val qrData: String? = null,
    val url: String? = null,
    val payment_url: String? = null,
    val checkout_url: String? = null,
    val status: String? = null
) {
    /**
     * Uses qr_data unless it is blank, then falls back to qrData.
     */
    val qrPayload: String?
        get() = qr_data?.takeIf { it.isNotBlank() } ?: qrData?.takeIf { it.isNotBlank() }

    /**
     * Returns the first non-blank of payment_url, checkout_url and url, or null if none.
     */
    val paymentUrl: String?
        get() = listOf(payment_url, checkout_url, url).firstOrNull { !it.isNullOrBlank() }
}
