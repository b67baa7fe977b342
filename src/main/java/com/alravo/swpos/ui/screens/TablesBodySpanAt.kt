/*
 * Turns a per-item span function into an index-based one by calling span, with the grid span scope
 * as its receiver, on items[index].
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TablesBodySpanAt(
	private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
	private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
