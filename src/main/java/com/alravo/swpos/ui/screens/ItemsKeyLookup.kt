/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.alravo.swpos.ui.screens

private class ItemsKeyLookup(val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
