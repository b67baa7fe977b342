/*
 * Turns an item-based content-type function into an index-based one by reading the item at each
 * grid index.
 */
package com.alravo.swpos.ui.screens

class PaymentMethodSelectorItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return contentType(item)
    }
}
