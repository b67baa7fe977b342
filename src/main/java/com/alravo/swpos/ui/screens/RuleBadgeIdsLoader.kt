/*
 * Asks the view model which item ids the given coupon rules badge.
 */
package com.alravo.swpos.ui.screens

class RuleBadgeIdsLoader(
    private val model: PosViewModel,
    private val couponRuleIds: Set<Int>,
) {
    fun load(): Set<Int> =
        model.computeRuleBadgeItemIds(couponRuleIds)
}
