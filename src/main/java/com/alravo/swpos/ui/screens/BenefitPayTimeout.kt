/*
 * Waits two minutes after a BenefitPay request, then fails it with a timeout message and the
 * reference number currently in the UI state.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.R
import com.alravo.swpos.benefitpay.BenefitPayTransactionResult

import kotlinx.coroutines.delay

internal suspend fun PosViewModel.benefitPayTimeout(requestGeneration: Long) {
    // The delay is cancellable, so cancelling this coroutine ends the timeout without failing.
    delay(120_000)
    // Only fail the checkout if no newer BenefitPay request has started meanwhile.
    if (requestGeneration == benefitPayGeneration) {
        onBenefitPayFailed(
            requestGeneration,
            BenefitPayTransactionResult(
                referenceNumber = _uiState.value.benefitPayReferenceNumber,
                transactionStatus = null,
                errorDescription = appString(R.string.pos_benefitpay_timeout)
            )
        )
    }
}
