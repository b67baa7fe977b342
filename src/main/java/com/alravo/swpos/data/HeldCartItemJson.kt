/*
 * Holds one held-cart line under snake_case field names; every field has a default, so an absent
 * value becomes zero, empty, one for quantity, or null.
 */
package com.alravo.swpos.data

data class HeldCartItemJson(
    val item_id: Int = 0,
    val name: String = "",
    val item_number: String = "",
    val unit_price: Double = 0.0,
    val quantity: Int = 1,
    val variation_id: Int? = null,
    val variation_name: String? = null,
    val modifier_item_ids: List<Int> = emptyList(),
    val modifier_summary: String = "",
    val description: String = "",
    val image_url: String? = null,
    val discount_amount: Double = 0.0,
)
