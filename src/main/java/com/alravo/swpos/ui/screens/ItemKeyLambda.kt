/*
 * Turns a per-item key function into a per-index one by looking the item up in items.
 */
package com.alravo.swpos.ui.screens

class ItemKeyLambda(
    private val key: ((item: Any) -> Any),
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
