/*
 * Carries a held sale's customer, cart items, subtotal in cents and creation text, with optional
 * table fields defaulting to null.
 */
package com.alravo.swpos.data

data class HeldSaleDetail(
    val id: Long,
    val customerId: Int?,
    val customerDisplayName: String?,
    val cartItems: List<CartItem>,
    val subtotalCents: Long,
    val createdAt: String,
    val tableName: String? = null,
    val tableUuid: String? = null
)
