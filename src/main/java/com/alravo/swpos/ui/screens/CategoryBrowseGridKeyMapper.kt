/*
 * Lets a per-row key function serve an index-based key lookup by resolving index to items[index].
 */
package com.alravo.swpos.ui.screens

internal class CategoryBrowseGridKeyMapper(
    private val key: (CategoryChipRow) -> Any,
    private val items: List<CategoryChipRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
