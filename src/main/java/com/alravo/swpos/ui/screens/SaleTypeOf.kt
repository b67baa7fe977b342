/*
 * Gives the content type for a grid index by applying contentType to the sale row at that index.
 */
package com.alravo.swpos.ui.screens

internal class SaleTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<OrderSaleRow>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return contentType(item)
    }
}
