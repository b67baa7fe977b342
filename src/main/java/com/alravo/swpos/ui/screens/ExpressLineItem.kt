/*
 * Draws one cart line as an express table row in a lazy list, taking tax and total from the view
 * model and a click callback remembered per item and view model.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alravo.swpos.data.CartItem

@Composable
internal fun LazyItemScope.ExpressLineItem(
    index: Int,
    items: List<CartItem>,
    viewModel: PosViewModel,
    state: PosUiState,
) {
    val item = items[index]
    val lt = viewModel.lineTaxFor(item)
    // Row numbers start at 1, so index 0 shows as 1, and the quantity buffer shows only on the
    // selected row in quantity mode.
    ExpressTableRow(
        index = index + 1,
        item = item,
        selected = item.lineKey == state.selectedExpressLineKey,
        qtyBuffer =
            if (item.lineKey == state.selectedExpressLineKey && state.expressQtyMode) state.expressQtyBuffer else null,
        taxEnabled = state.taxEnabled,
        taxCents = lt.taxCents,
        totalWithTaxCents = lt.totalCents,
        lineGrossCents = item.lineGrossCents,
        lineDiscountCents = item.lineDiscountCents,
        rulePricingHint =
            item.ruleDiscountCents > 0L || item.ruleHintQty > 0 || state.priceRuleItemIds.contains(item.itemId),
        onGlobalSelect = remember(item, viewModel) { ExpressLineEditClick(item, viewModel) },
    )
}
