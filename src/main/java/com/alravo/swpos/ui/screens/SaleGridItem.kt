/*
 * Renders the sale row at the given index as an order card whose click selects that row.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.SaleGridItem(
    sales: List<OrderSaleRow>,
    index: Int,
    viewModel: OrdersViewModel
) {
    val sale = sales[index]
    // remember reuses the same action across recompositions until the view model or the sale row
    // changes.
    val onClick = remember(viewModel, sale) { OrderSelectAction(viewModel, sale) }
    OrderSaleCard(sale, onClick)
}
