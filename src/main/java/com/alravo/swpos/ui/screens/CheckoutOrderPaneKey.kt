/*
 * Turns a per-line key function into the index-based key lookup for order lines.
 */
package com.alravo.swpos.ui.screens

internal class CheckoutOrderPaneKey(private val key: (OrderLine) -> Any, private val items: List<OrderLine>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
