/*
 * Holds one sold item with its quantity and unit price as doubles.
 */
package com.alravo.swpos.data

data class SalesBatchLine(
    val item: String,
    val quantity: Double,
    val unitPrice: Double
)
