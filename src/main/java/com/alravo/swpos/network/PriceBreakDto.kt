package com.alravo.swpos.network

/**
 * One price break of a product: a quantity threshold and a per-unit
 * discount, either fixed or percent.
 */
data class PriceBreakDto(
    val item_qty_to_buy: Double? = null,
    val discount_per_unit_fixed: Double? = null,
    val discount_per_unit_percent: Double? = null
)
