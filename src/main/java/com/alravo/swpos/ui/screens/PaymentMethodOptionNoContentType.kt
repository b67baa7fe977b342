/*
 * Content type function that returns null for any payment method type.
 */
package com.alravo.swpos.ui.screens

/** LazyList: no item content type. */
private object PaymentMethodOptionNoContentType : Function1<String, Any?> {
    override fun invoke(p1: String): Any? = null
}
