/*
 * Outcome of a WhatsApp send, with optional receipt URL, mobile and error.
 */
package com.alravo.swpos.data

data class WhatsAppSendResult(
    val sent: Boolean,
    val receiptUrl: String? = null,
    val mobile: String? = null,
    val error: String? = null,
)
