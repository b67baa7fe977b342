/*
 * Turns a per-order-line content-type function into the index-based lookup a lazy list needs.
 */
package com.alravo.swpos.ui.screens

internal class CheckoutOrderPaneContentType(private val contentType: (OrderLine) -> Any?, private val items: List<OrderLine>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
