/*
 * Describes one cart line for a sale: item, quantity and unit price.
 */
package com.alravo.swpos.network

data class V1SaleCartItemDto(
    val item_id: Int,
    val quantity: Int,
    val unit_price: Double,
    val variation_id: Int? = null
)
