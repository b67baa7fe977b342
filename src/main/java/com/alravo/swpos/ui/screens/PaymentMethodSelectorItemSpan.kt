/*
 * Adapts an item-based span function into the index-based span lambda that a lazy grid calls.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PaymentMethodSelectorItemSpan(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        // The index must be within items, so the list must match the grid's item count.
        val item = items[i]
        return span(scope, item)
    }
}
