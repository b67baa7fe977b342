/*
 * Turns a per-category content-type function into an index-based lookup for the lazy grid.
 */
package com.alravo.swpos.ui.screens

internal class CategoryTileGridContentType(private val contentType: (CategoryChipRow) -> Any?, private val items: List<CategoryChipRow>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
