/*
 * Outgoing cart line, where the variation and modifier ids may be omitted as null.
 */
package com.alravo.swpos.network

data class SaleCartItemDto(
    val item_id: Int,
    val quantity: Int,
    val unit_price: Double,
    val variation_id: Int? = null,
    val modifier_item_ids: List<Int>? = null
)
