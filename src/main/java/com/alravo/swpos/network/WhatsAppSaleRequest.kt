/*
 * Body that asks the server to send a sale to a mobile number.
 */
package com.alravo.swpos.network

data class WhatsAppSaleRequest(
    val sale_id: Int,
    val mobile: String
)
