/*
 * Resolves the content type for a table option by index, applying contentType to the option at
 * that index.
 */
package com.alravo.swpos.ui.screens

internal class TableItemTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<OrderTableOption>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return contentType(item)
    }
}
