/*
 * Describes a sellable item with price, category, image and an optional stock level.
 */
package com.alravo.swpos.ui.screens

data class ItemRow(
    val itemId: Int,
    val name: String,
    val itemNumber: String,
    val productId: String = "",
    val unitPrice: Double,
    val categoryId: Int? = null,
    val mainImage: String? = null,
    val description: String = "",
    val stockQuantity: Double? = null,
    val isService: Boolean = false
) {
    /**
     * Services and null stock never count as out of stock; zero or negative stock does.
     */
    val isOutOfStock: Boolean
        get() = !isService && stockQuantity != null && stockQuantity <= 0.0
}
