/*
 * One ticket item, printed as quantity x name with an indented variation and modifiers.
 */
package com.alravo.swpos.printer

data class KitchenTicketLine(
    val name: String,
    val quantity: Int,
    val variationName: String = "",
    val modifierLines: List<String> = emptyList(),
    val categoryName: String = "",
)
