/*
 * PriceRuleDto holds one price rule whose fields all default to zero or null, so absent keys stay
 * empty. Its amountsForStorage reduces the rule's amount to a FixedAmountColumns of total,
 * discount and percent. For rules of type fixed_amount it resolves the column from
 * fixed_amount_mode and fixed_amount_scope, then falls back to the explicit columns. Every other
 * type passes its three columns through unchanged.
 */
package com.alravo.swpos.network

import com.google.gson.JsonElement

/** One price rule / promotion. */
data class PriceRuleDto(
    val id: Int = 0,
    val name: String? = null,
    val start_date: String? = null,
    val end_date: String? = null,
    val start_datetime: String? = null,
    val end_datetime: String? = null,
    val active: Boolean? = null,
    val type: String? = null,
    val items_to_buy: Double? = null,
    val items_to_get: Double? = null,
    val percent_off: Double? = null,
    val fixed_off: Double? = null,
    val spend_amount: Double? = null,
    val num_times_to_apply: Double? = null,
    val coupon_code: String? = null,
    val description: String? = null,
    val show_on_receipt: Boolean? = null,
    val coupon_spend_amount: Double? = null,
    val customer_group_ids: JsonElement? = null,
    val days_of_week: String? = null,
    val mix_and_match: Boolean? = null,
    /** Fixed total for the rule. */
    val fixed_total: Double? = null,
    val fixed_total_includes_tax: Boolean? = null,
    val fixed_total_limit: String? = null,
    val fixed_amount: Double? = null,
    val fixed_amount_mode: String? = null,
    val fixed_amount_scope: String? = null,
    val item_ids: List<Int>? = null,
    val item_kit_ids: List<Int>? = null,
    val category_ids: List<Int>? = null,
    val tag_ids: List<Int>? = null,
    val manufacturer_ids: List<Int>? = null,
    val location_ids: List<Int>? = null,
    val excluded_tier_ids: List<Int>? = null,
    val price_breaks: List<PriceBreakDto>? = null,
    val disable_loyalty_for_rule: Boolean? = null,
) {
    /**
     * True when `fixed_amount_scope` is `"item"`: the fixed amount applies to each item, so it is
     * stored as a `fixed_off` discount rather than as the rule total.
     */
    private fun getPerItemFixedAmount(): Boolean =
        fixed_amount_scope?.trim().equals("item", ignoreCase = true)

    /** Resolves which column (total / discount / percent) the rule's amount is stored in. */
    fun amountsForStorage(): FixedAmountColumns {
        // A null type is treated as empty, so it skips this branch and returns the columns as
        // stored.
        if ((type ?: "").trim().equals("fixed_amount", ignoreCase = true)) {
            // A zero or negative amount becomes null, so even a valid mode then yields null and
            // the fallback below runs.
            val v = fixed_amount?.takeIf { it > 0.0 }
            // Mode "total" with scope "item" is redirected to "discount". A null or unrecognised
            // mode resolves to null and also reaches the fallback.
            val resolved = when (fixed_amount_mode?.trim()?.lowercase()) {
                "total" -> if (getPerItemFixedAmount()) "discount" else "total"
                "discount" -> "discount"
                "percent" -> "percent"
                else -> null
            }
            // For example, mode "percent" with fixed_amount 15 gives FixedAmountColumns(null,
            // null, 15), with one column set.
            return when (resolved) {
                "total" -> if (v != null) FixedAmountColumns(v, null, null) else null
                "discount" -> if (v != null) FixedAmountColumns(null, v, null) else null
                "percent" -> if (v != null) FixedAmountColumns(null, null, v) else null
                else -> null
            } ?: run {
                // No usable mode or amount: prefer the first positive explicit column.
                val ft = fixed_total
                val fo = fixed_off
                val po = percent_off
                val ftPos = ft != null && ft > 0.0
                val foPos = fo != null && fo > 0.0
                val poPos = po != null && po > 0.0
                // Priority is total, then discount, then percent. For example, fixed_total 0 and
                // fixed_off 5 gives a discount of 5.
                val pick = when {
                    ftPos -> FixedAmountColumns(ft, null, null)
                    foPos -> FixedAmountColumns(null, fo, null)
                    poPos -> FixedAmountColumns(null, null, po)
                    // With no positive column, a non-null total is kept even if it is zero.
                    // Otherwise discount and percent pass through as they are, possibly both null.
                    ft != null -> FixedAmountColumns(ft, null, null)
                    else -> FixedAmountColumns(null, fo, po)
                }
                // Per-item rules never store a rule total; it becomes a discount on each line.
                if (getPerItemFixedAmount() && pick.fixedTotal != null) {
                    // For example, scope "item" with fixed_total 10 gives FixedAmountColumns(null,
                    // 10, null).
                    FixedAmountColumns(null, pick.fixedTotal, null)
                } else {
                    pick
                }
            }
        }
        // Here several columns may be set at once, since no single column is chosen.
        return FixedAmountColumns(
            fixed_total,
            fixed_off,
            percent_off,
        )
    }
}
