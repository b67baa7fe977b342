/*
 * Holds one payment: a double amount and a free-text type.
 */
package com.alravo.swpos.data

data class SalesBatchPayment(
    val amount: Double,
    val type: String
)
