/*
 * Turns a list index into an item key by applying key to the payment type stored there.
 */
package com.alravo.swpos.ui.screens

/** Chiave dell'elemento alla posizione data. */
private class PaymentMethodOptionKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
