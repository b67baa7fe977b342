/*
 * Turns a per-row key function into an index-based one by looking the row up first.
 */
package com.alravo.swpos.ui.screens

internal class SeamlessItemGridKey(
    private val key: (ItemRow) -> Any,
    private val items: List<ItemRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
