/*
 * Summarizes one held sale: customer, subtotal in cents, creation time, item count.
 */
package com.alravo.swpos.data

data class HeldSaleRow(
    val id: Long,
    val customerDisplayName: String?,
    val customerPhone: String?,
    val subtotalCents: Long,
    val createdAt: String,
    val itemCount: Int
)
