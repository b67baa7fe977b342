/*
 * Holds one gift card record; only the id is non-null, defaulting to zero.
 */
package com.alravo.swpos.network

data class GiftcardDto(
    val giftcard_id: Int = 0,
    val giftcard_number: String? = null,
    val value: Double? = null,
    val customer_id: Int? = null,
    val description: String? = null
)
