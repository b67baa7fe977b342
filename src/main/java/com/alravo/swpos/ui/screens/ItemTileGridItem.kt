/*
 * Renders one catalog grid cell by index: it looks up the item, shows its cart quantity, and flags
 * whether its id has combo or modifier rules.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class ItemTileGridItem(
    private val items: List<ItemRow>,
    private val onAdd: (ItemRow) -> Unit,
    private val qtyByItemId: Map<Int, Int>,
    private val onDecrement: (ItemRow) -> Unit,
    private val ruleItemIds: Set<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val item = items[i]
        CatalogItemTile(
            item = item,
            onClick = onAdd,
            qty = qtyByItemId[item.itemId] ?: 0,
            onDecrement = onDecrement,
            hasComboOrModifiers = item.itemId in ruleItemIds,
        )
    }
}
