/*
 * Sale request body holding cart items and payments; comments, suspended and sale_id default to
 * null.
 */
package com.alravo.swpos.network

data class CreateSaleRequest(
    val location_id: Int,
    val register_id: Int,
    val employee_id: Int,
    val customer_id: Int?,
    val cart_items: List<SaleCartItemDto>,
    val payments: List<SalePaymentDto>,
    val comments: String? = null,
    val suspended: Int? = null,
    val sale_id: Int? = null
)
