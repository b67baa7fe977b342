/*
 * One modifier option, tied to its group by modifierId, with a unit price.
 */
package com.alravo.swpos.data

data class ItemModifierOptionRow(
    val id: Int,
    val modifierId: Int,
    val name: String,
    val unitPrice: Double
)
