/*
 * Describes one category chip; image, color and parent id default to null.
 */
package com.alravo.swpos.ui.screens

data class CategoryChipRow(
    val id: Int,
    val name: String,
    val image: String? = null,
    val color: String? = null,
    val parentId: Int? = null
)
