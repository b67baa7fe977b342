/*
 * Adapts a span function that takes an EmployeeRow into the index-based form a lazy grid span
 * callback uses, looking each index up in the captured list.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EmployeeListSpanAt(
    private val span: (LazyGridItemSpanScope, EmployeeRow) -> GridItemSpan,
    private val items: List<EmployeeRow>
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
