/*
 * Describes one payment line: its type label and the amount paid.
 */
package com.alravo.swpos.network

data class V1SalePaymentDto(
    val payment_type: String,
    val payment_amount: Double
)
