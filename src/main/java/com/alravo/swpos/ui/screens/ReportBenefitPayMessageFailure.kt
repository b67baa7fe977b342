/*
 * Reports a BenefitPay failure known only by reference number and message, wrapping them in a
 * result with no series for onBenefitPayFailed.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.benefitpay.BenefitPayTransactionResult

internal fun PosViewModel.reportBenefitPayMessageFailure(
    requestGeneration: Long,
    referenceNumber: String,
    message: String
) = onBenefitPayFailed(
    requestGeneration,
    BenefitPayTransactionResult(
        referenceNumber = referenceNumber,
        transactionStatus = null,
        errorDescription = message
    )
)
