/*
 * Carries one item variation's id, name, item number, unit price and optional image.
 */
package com.alravo.swpos.data

data class ItemVariationRow(
    val variationId: Int,
    val name: String,
    val itemNumber: String,
    val unitPrice: Double,
    val image: String? = null
)
