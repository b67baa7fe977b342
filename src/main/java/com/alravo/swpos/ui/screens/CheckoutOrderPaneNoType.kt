/*
 * Content-type function that returns null for every order-pane item.
 */
package com.alravo.swpos.ui.screens

/** Default content type: every item has none. */
internal object CheckoutOrderPaneNoType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
