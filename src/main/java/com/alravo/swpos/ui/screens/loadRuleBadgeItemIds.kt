/*
 * Reloads price rules and category parents into view model fields, then computes the badged item
 * ids starting from an empty set.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.pricing.PriceRuleStore

internal suspend fun PosViewModel.loadRuleBadgeItemIds(): Set<Int> {
    priceRules = PriceRuleStore.loadRules(dbHelper.readableDatabase)
    categoryParents = PriceRuleStore.loadCategoryParents(dbHelper.readableDatabase)
    return computeRuleBadgeItemIds(emptySet())
}
