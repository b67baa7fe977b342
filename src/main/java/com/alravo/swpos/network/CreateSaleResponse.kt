/*
 * Sale result in which sale_id defaults to zero and receipt_url to null.
 */
package com.alravo.swpos.network

data class CreateSaleResponse(
    val sale_id: Int = 0,
    val receipt_url: String? = null
)
