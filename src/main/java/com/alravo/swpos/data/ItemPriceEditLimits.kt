/*
 * Optional price bounds; each is null when absent, non-positive or unreadable.
 */
package com.alravo.swpos.data

data class ItemPriceEditLimits(
    val min: Double?,
    val max: Double?
)
