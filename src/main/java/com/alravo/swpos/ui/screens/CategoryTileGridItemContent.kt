/*
 * Draws the grid cell at an index as a `CategoryFolderTile`, passing `onTap` through. An element
 * that is not a `CategoryChipRow` makes the cast throw.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class CategoryTileGridItemContent(private val items: List<*>, private val onTap: (CategoryChipRow) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) { CategoryFolderTile(items[index] as CategoryChipRow, onTap) }
}
