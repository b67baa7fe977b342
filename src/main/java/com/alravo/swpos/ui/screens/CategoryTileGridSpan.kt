/*
 * Turns a per-category span lambda into the index-based span function a lazy grid calls. The
 * lambda runs as an extension on the grid's span scope, so it can read `maxLineSpan`.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class CategoryTileGridSpan(private val span: LazyGridItemSpanScope.(CategoryChipRow) -> GridItemSpan, private val items: List<CategoryChipRow>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
