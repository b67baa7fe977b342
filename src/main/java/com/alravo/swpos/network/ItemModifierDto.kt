/*
 * Groups named modifier options under one id, and items may be null.
 */
package com.alravo.swpos.network

data class ItemModifierDto(
    val id: Int = 0,
    val name: String? = null,
    val items: List<ItemModifierOptionDto>? = null,
)
