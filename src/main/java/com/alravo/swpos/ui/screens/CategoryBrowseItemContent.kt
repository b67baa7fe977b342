/*
 * Renders one cell of the catalog grid: it casts the item at the given index to ItemRow and draws
 * it with CatalogItemTile, passing the shared add callback and whether the item's id appears in
 * ruleItemIds.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class CategoryBrowseItemContent(
    val items: List<Any?>,
    private val onAdd: (ItemRow) -> Unit,
    private val ruleItemIds: Set<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if an element is not an ItemRow; the tile's flag is true
        // only when ruleItemIds contains this item's itemId. Quantity and decrement keep their
        // defaults.
        val item = items[index] as ItemRow
        CatalogItemTile(item, onAdd, hasComboOrModifiers = ruleItemIds.contains(item.itemId))
    }
}
