/*
 * Resolves a grid index to an item key by reading the sale row there and applying key to it.
 */
package com.alravo.swpos.ui.screens

internal class SaleKeyOf(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<OrderSaleRow>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return key(item)
    }
}
