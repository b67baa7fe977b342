/*
 * Holds one receipt line's display fields and precomputed amounts, with money in cents except
 * unitPrice and taxPercent.
 */
package com.alravo.swpos.printer

data class ReceiptLineItem(
    val name: String,
    val itemNumber: String,
    val productId: String = "",
    val description: String = "",
    val variationName: String = "",
    val modifierLines: List<String> = emptyList(),
    val quantity: Int,
    val unitPrice: Double,
    val lineSubtotalCents: Long,
    val lineTaxCents: Long,
    val lineTotalCents: Long,
    val taxPercent: Double,
) {
    /**
     * Prefers the trimmed item number and falls back to the trimmed productId when that is blank.
     */
    val barcode: String
        get() = itemNumber.trim().ifBlank { productId.trim() }
}
