/*
 * Adapts a span function that takes an item into the index-based form a lazy grid span callback
 * uses, looking each index up in the captured list.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ChoiceListSpanAt(
    private val span: (LazyGridItemSpanScope, Pair<Int, String>) -> GridItemSpan,
    private val items: List<Pair<Int, String>>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged so the span function can still read the grid's line
     * span limits.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan =
        span(
            scope,
            items[index]
        )
}
