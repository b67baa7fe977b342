package com.alravo.swpos.network

/**
 * Return body: `mode` defaults to `"return"`.
 */
data class CreateReturnSaleRequest(
    val mode: String = "return",
    val location_id: Int,
    val register_id: Int,
    val employee_id: Int,
    val customer_id: Int? = null,
    val comment: String? = null,
    val show_comment_on_receipt: Boolean = false,
    val cart_items: List<V1SaleCartItemDto>,
    val payments: List<V1SalePaymentDto>
)
