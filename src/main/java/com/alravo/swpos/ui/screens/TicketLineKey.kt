/*
 * Turns a per-cart-item key function into one taking a list index, which must lie within the list.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem

private class TicketLineKey(
    private val key: (CartItem) -> Any,
    private val items: List<CartItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
