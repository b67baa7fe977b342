/*
 * Lets a per-row content-type function serve an index-based lookup by resolving index to
 * items[index].
 */
package com.alravo.swpos.ui.screens

internal class CategoryBrowseGridContentTypeMapper(
    private val contentType: (CategoryChipRow) -> Any?,
    private val items: List<CategoryChipRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
