/*
 * One modifier option, where id defaults to 0 and name and unit_price may be null.
 */
package com.alravo.swpos.network

data class ItemModifierOptionDto(
    val id: Int = 0,
    val name: String? = null,
    val unit_price: Double? = null,
)
