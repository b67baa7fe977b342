/*
 * Turns an item key function into an index-based one by looking up each item.
 */
package com.alravo.swpos.ui.screens

class SaleUserSwitcherItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
