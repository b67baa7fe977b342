/*
 * Holds one sale's header fields, lines, payments and total tax in cents, as input for expanding
 * into batch rows.
 */
package com.alravo.swpos.data

internal data class SalesBatchSale(
    val saleId: String,
    val saleDate: String,
    val person: String,
    val employeeId: String,
    val branchId: String,
    val comment: String,
    val suspended: Int,
    val lines: List<SalesBatchLine>,
    val taxCents: Long,
    val payments: List<SalesBatchPayment>
)
