/*
 * Category record; every field has a default, so none has to be given.
 */
package com.alravo.swpos.network

data class CategoryDto(
    val id: Int = 0,
    val name: String? = null,
    val image: String? = null,
    val color: String? = null,
    val parent_id: Int? = null
)
