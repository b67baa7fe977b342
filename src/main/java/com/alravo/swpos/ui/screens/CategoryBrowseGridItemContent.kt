/*
 * Renders one lazy grid cell by looking up the category row at the given index and drawing it as a
 * CategoryFolderTile that passes taps on to onCategoryTap.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class CategoryBrowseGridItemContent(
    private val items: List<CategoryChipRow>,
    private val onCategoryTap: (CategoryChipRow) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie within the items list, or this lookup throws.
        val category = items[index]
        CategoryFolderTile(category, onCategoryTap)
    }
}
