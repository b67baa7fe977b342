/*
 * Passes a successful BenefitPay result and its request generation straight to
 * onBenefitPaySuccess.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.benefitpay.BenefitPayTransactionResult

internal fun PosViewModel.reportBenefitPaySuccess(
    requestGeneration: Long,
    result: BenefitPayTransactionResult
) = onBenefitPaySuccess(requestGeneration, result)
