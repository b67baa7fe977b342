/*
 * Reports a failed checkout by passing only the result's errorDescription, with its generation, to
 * onCheckoutFailed.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.benefitpay.BenefitPayTransactionResult

internal suspend fun QuickSalesViewModel.notifyCheckoutFailed(generation: Long, result: BenefitPayTransactionResult) {
    onCheckoutFailed(generation, result.errorDescription)
}
