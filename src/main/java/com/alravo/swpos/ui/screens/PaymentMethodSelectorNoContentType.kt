/*
 * Returns null as the content type for any payment method string.
 */
package com.alravo.swpos.ui.screens

private object PaymentMethodSelectorNoContentType : Function1<String, Any?> {
    override fun invoke(p1: String): Any? = null
}
