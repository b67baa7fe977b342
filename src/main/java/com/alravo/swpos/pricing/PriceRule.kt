/*
 * Holds one pricing rule as immutable data: which customer groups, items, kits, categories, tags,
 * manufacturers and locations it targets, its discount amounts and date, weekday and time-of-day
 * windows, plus its price breaks. Dates and times stay as unparsed strings, and the two derived
 * flags are computed from stored fields on each read.
 */
package com.alravo.swpos.pricing

/**
 * Because defaulted parameters sit between required ones, omitting any default forces later
 * arguments such as categoryIds or breaks to be passed by name. Generated equality covers every
 * constructor property, including the sets and breaks list, but not the derived flags.
 */
data class PriceRule(
    val id: Int,
    val name: String,
    val type: String,
    val startDate: String?,
    val endDate: String?,
    val daysOfWeek: String?,
    val mixAndMatch: Boolean,
    val itemsToBuy: Double,
    val itemsToGet: Double,
    val percentOff: Double,
    val fixedOff: Double,
    val spendAmount: Double,
    val numTimesToApply: Double,
    val couponCode: String?,
    val description: String,
    val showOnReceipt: Boolean,
    val fixedTotal: Double?,
    val fixedTotalIncludesTax: Boolean,
    val fixedTotalLimit: String,
    val customerGroupIds: Set<Int>,
    val itemIds: Set<Int>,
    // Item kits the rule targets; empty by default.
    val itemKitIds: Set<Int> = emptySet(),
    val categoryIds: Set<Int>,
    val tagIds: Set<Int>,
    val manufacturerIds: Set<Int>,
    val locationIds: Set<Int>,
    // Loyalty tiers excluded from the rule; empty by default.
    val excludedTierIds: Set<Int> = emptySet(),
    val disableLoyaltyForRule: Boolean = false,
    // Time-of-day window bounds; null when unset.
    val startDateTime: String? = null,
    val endDateTime: String? = null,
    // "sale" applies the fixed amount once per sale, "item" per matching item.
    val fixedAmountScope: String = "sale",
    val breaks: List<PriceBreak>
) {
    // A coupon rule carries a non-blank coupon code.
    val isCoupon: Boolean
        get() = !couponCode.isNullOrBlank()

    // True when the fixed amount scope is "item", ignoring case and surrounding whitespace.
    val perItemFixedAmount: Boolean get() = fixedAmountScope.trim().equals("item", ignoreCase = true)
}
