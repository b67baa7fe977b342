/*
 * Holds one order row for display, with its total in cents.
 */
package com.alravo.swpos.ui.screens

data class MenuOrderLine(
    val name: String,
    val detail: String,
    val quantity: Int,
    val totalCents: Long,
)
