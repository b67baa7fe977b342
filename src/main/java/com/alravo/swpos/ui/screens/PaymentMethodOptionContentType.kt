/*
 * Looks up the content type of the payment type at a given index.
 */
package com.alravo.swpos.ui.screens

private class PaymentMethodOptionContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
