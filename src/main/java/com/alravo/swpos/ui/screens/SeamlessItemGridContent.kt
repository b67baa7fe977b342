/*
 * Renders one grid cell by index: reads the row, its quantity (0 if the id is absent from the map)
 * and whether its id is in the rule set, then hands them with per-row callbacks to
 * SeamlessItemTile.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class SeamlessItemGridContent(
    private val items: List<ItemRow>,
    private val qtyByItemId: Map<Int, Int>,
    private val ruleItemIds: Set<Int>,
    private val onAdd: (ItemRow) -> Unit,
    private val onDecrement: (ItemRow) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val row = items[index]
        val qty = qtyByItemId[row.itemId] ?: 0
        val contains = row.itemId in ruleItemIds
        val onAddLine = { onAdd(row) }
        // Decrement fires only while the quantity is above zero, so a tile at zero or missing from
        // the map ignores it.
        val onDecrementLine = {
            if ((qtyByItemId[row.itemId] ?: 0) > 0) onDecrement(row)
        }
        SeamlessItemTile(
            row,
            qty,
            contains,
            onAddLine,
            onDecrementLine
        )
    }
}
