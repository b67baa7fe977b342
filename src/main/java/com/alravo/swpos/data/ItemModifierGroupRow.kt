/*
 * Pairs a modifier group's id and name with its options, as ItemOptionsStore builds them.
 */
package com.alravo.swpos.data

data class ItemModifierGroupRow(
    val id: Int,
    val name: String,
    val options: List<ItemModifierOptionRow>
)
