/*
 * Adapts a key function over index and item into a lookup that takes only an index.
 */
package com.alravo.swpos.ui.screens

internal class ExpressItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
