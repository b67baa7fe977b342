/*
 * Carries one payment of a sale as its type name and amount.
 */
package com.alravo.swpos.network

data class SalePaymentDto(
    val payment_type: String,
    val amount: Double
)
