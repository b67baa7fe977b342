/*
 * Gives every payment line the same null content type, whatever its index.
 */
package com.alravo.swpos.ui.screens

/** Payment lines have no content type. */
internal class PaymentLinesListContentType(
    private val items: List<PaymentLine>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return null
    }
}
