package com.alravo.swpos.ui.screens

/** Detalle de una venta. */
data class SaleDetailRow(
    val id: Long,
    val createdAt: String,
    val subtotalCents: Long,
    val taxCents: Long,
    val syncStatus: String,
    val serverSaleId: Int?,
    val pagerNumber: String?,
    val employeeUsername: String,
    val customerName: String?,
    val lineItems: List<Triple<String, Double, Double>>,
    val payments: List<Pair<String, Double>>,
    val syncError: String?,
    /** En centavos. */
    val discountCents: Long = 0L,
)
