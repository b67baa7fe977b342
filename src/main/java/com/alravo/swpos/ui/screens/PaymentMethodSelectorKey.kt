/*
 * Maps an index to the key of the payment method string there.
 */
package com.alravo.swpos.ui.screens

private class PaymentMethodSelectorKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
