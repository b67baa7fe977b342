/*
 * Passes a failed BenefitPay result and its request generation straight to onBenefitPayFailed.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.benefitpay.BenefitPayTransactionResult

internal fun PosViewModel.reportBenefitPayFailure(requestGeneration: Long, result: BenefitPayTransactionResult) =
    onBenefitPayFailed(requestGeneration, result)
