/*
 * Forwards a paid checkout's generation, result and amount unchanged to onCheckoutPaid.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.benefitpay.BenefitPayTransactionResult

internal suspend fun QuickSalesViewModel.notifyCheckoutPaid(
    generation: Long,
    result: BenefitPayTransactionResult,
    amount: Double,
) {
    onCheckoutPaid(generation, result, amount)
}
