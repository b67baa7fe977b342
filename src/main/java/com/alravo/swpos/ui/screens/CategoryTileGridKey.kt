/*
 * Turns a per-category key function into the index-based key lookup a lazy grid uses.
 */
package com.alravo.swpos.ui.screens

internal class CategoryTileGridKey(private val key: (CategoryChipRow) -> Any, private val items: List<CategoryChipRow>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
