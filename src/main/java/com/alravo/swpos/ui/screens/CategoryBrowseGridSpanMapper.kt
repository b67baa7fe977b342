/*
 * Turns a per-row span lambda into an index-based one: the grid's span scope is passed through
 * unchanged, and the index is resolved to its category row before span is called.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class CategoryBrowseGridSpanMapper(
    private val span: LazyGridItemSpanScope.(CategoryChipRow) -> GridItemSpan,
    private val items: List<CategoryChipRow>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * values is the receiver of the extension function type, so it is forwarded as span's
     * receiver.
     */
    override fun invoke(values: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(values, items[index])
}
