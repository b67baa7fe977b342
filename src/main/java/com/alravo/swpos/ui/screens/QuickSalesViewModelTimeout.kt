/*
 * After a two-minute wait, this reports a timeout failure for the checkout, but only if no newer
 * checkout generation has replaced it.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.R
import kotlinx.coroutines.delay

internal suspend fun awaitCheckoutTimeout(
    generation: Long,
    model: QuickSalesViewModel,
) {
    delay(120_000)
    if (generation == model.checkoutGeneration) {
        model.onCheckoutFailed(generation, model.appString(R.string.pos_benefitpay_timeout))
    }
}
