/*
 * Sale line read from the backend, like SaleCartItemDto but with every number a nullable Double.
 */
package com.alravo.swpos.network

data class SaleLineDto(
    val item_id: Double? = null,
    val quantity: Double? = null,
    val unit_price: Double? = null,
    val variation_id: Double? = null,
    val modifier_item_ids: List<Double>? = null
)
