package com.alravo.swpos.ui.screens

/** Fila de historial de ventas (lista resumida). */
data class SaleListRow(
    val id: Long,
    val createdAt: String,
    val subtotalCents: Long,
    val taxCents: Long,
    val syncStatus: String,
    val serverSaleId: Int?,
    val pagerNumber: String?,
    val employeeUsername: String,
    val customerName: String?,
)
