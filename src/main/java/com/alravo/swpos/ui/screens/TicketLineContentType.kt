/*
 * Turns a per-cart-item content type function into an index-based one, reading the captured list
 * on each call.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem

private class TicketLineContentType(
    private val contentType: (CartItem) -> Any?,
    private val items: List<CartItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
