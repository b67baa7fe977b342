/*
 * Carries one item's display fields, with quantity, variations and attributes as text and only
 * unitPrice numeric.
 */
package com.alravo.swpos.ui.screens

data class ItemDisplayRow(
    val itemId: Int,
    val name: String,
    val itemNumber: String,
    val productId: String,
    val quantity: String,
    val variations: String,
    val attributes: String,
    val unitPrice: Double,
    val description: String,
    val categoryName: String?
)
