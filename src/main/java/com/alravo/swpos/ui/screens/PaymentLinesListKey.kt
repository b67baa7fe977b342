/*
 * Turns an index into a list key built from both that index and its payment line.
 */
package com.alravo.swpos.ui.screens

/** Key for payment lines, built from index and line. */
internal class PaymentLinesListKey(
    private val key: (Int, PaymentLine) -> Any,
    private val items: List<PaymentLine>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
