/*
 * Carries sale header fields, one item and one payment in a single flat record. Only the numeric
 * item and payment values may be null; every text field must be set.
 */
package com.alravo.swpos.data

data class SalesBatchRow(
    val saleId: String,
    val saleDate: String,
    val person: String,
    val employeeId: String,
    val soldByEmployeeId: String,
    val branchId: String,
    val comment: String,
    val suspended: Int,
    val item: String,
    val quantity: Double?,
    val cost: Double?,
    val sellingPrice: Double?,
    val tax: Double?,
    val paidAmount: Double?,
    val paymentDate: String,
    val paymentType: String,
    val paymentEmployeeId: String
)
