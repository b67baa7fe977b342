/*
 * Holds one item's data as plain values. Every property has a default, so an instance can be built
 * with no arguments, and the nested variation and modifier lists carry the item's options.
 */
package com.alravo.swpos.network

/**
 * Only item_id is non-null and defaults to 0. Every other property is nullable and null when
 * absent, so readers must handle missing values.
 */
data class ItemDto(
    val item_id: Int = 0,
    val name: String? = null,
    val category_id: Int? = null,
    val item_number: String? = null,
    val product_id: String? = null,
    val unit_price: Double? = null,
    val description: String? = null,
    val tax_included: Boolean? = null,
    val override_default_tax: Boolean? = null,
    val reorder_level: Int? = null,
    val expire_days: Int? = null,
    val is_service: Boolean? = null,
    val tax_class_id: Int? = null,
    val max_edit_price: Double? = null,
    val min_edit_price: Double? = null,
    val main_image: String? = null,
    val is_barcoded: Boolean? = null,
    val quantity: Double? = null,
    val tag_ids: List<Int>? = null,
    val manufacturer_id: Int? = null,
    val disable_from_price_rules: Boolean? = null,
    val variations: List<ItemVariationDto>? = null,
    val modifiers: List<ItemModifierDto>? = null,
)
