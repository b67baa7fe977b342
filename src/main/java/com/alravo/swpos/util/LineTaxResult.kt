/*
 * Subtotal, tax and total as Long cents plus a percent, all defaulting to zero.
 */
package com.alravo.swpos.util

data class LineTaxResult(
    val subtotalCents: Long = 0,
    val taxCents: Long = 0,
    val totalCents: Long = 0,
    val percent: Double = 0.0,
)
