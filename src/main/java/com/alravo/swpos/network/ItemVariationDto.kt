/*
 * One variation of an item, with its own number, price, image and attribute values.
 */
package com.alravo.swpos.network

data class ItemVariationDto(
    val variation_id: Int = 0,
    val name: String? = null,
    val item_number: String? = null,
    val unit_price: Double? = null,
    val main_image: String? = null,
    val attributes: List<ItemVariationAttributeDto> = emptyList()
)
