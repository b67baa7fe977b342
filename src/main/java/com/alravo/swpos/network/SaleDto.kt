/*
 * Describes a sale read from the backend, with every field nullable so that a missing key decodes
 * as null and numeric ids come in as Double.
 */
package com.alravo.swpos.network

import com.google.gson.annotations.SerializedName

/**
 * The alternate names let Gson fill one field from id, created_at, sale_date, date or sub_total.
 * If several of these appear, the last one read wins.
 */
data class SaleDto(
    @SerializedName(value = "sale_id", alternate = ["id"])
    val sale_id: Double? = null,
    @SerializedName(value = "sale_time", alternate = ["created_at", "sale_date", "date"])
    val sale_time: String? = null,
    val location_id: Double? = null,
    val register_id: Double? = null,
    val employee_id: Double? = null,
    val customer_id: Double? = null,
    @SerializedName(value = "subtotal", alternate = ["sub_total"])
    val subtotal: Double? = null,
    val tax: Double? = null,
    val total: Double? = null,
    val subtotal_cents: Double? = null,
    val tax_cents: Double? = null,
    val cart_items: List<SaleLineDto>? = null,
    val payments: List<SalePaymentDto>? = null,
    val receipt_url: String? = null
)
