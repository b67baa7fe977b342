/*
 * A variation attribute such as size or colour and its value.
 */
package com.alravo.swpos.network

data class ItemVariationAttributeDto(
    val name: String? = null,
    val value: String? = null
)
