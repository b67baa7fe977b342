/*
 * Forwards a BenefitPay QR payload and its request generation to onBenefitPayQr.
 */
package com.alravo.swpos.ui.screens

internal fun PosViewModel.reportBenefitPayQr(requestGeneration: Long, qrData: String) =
    onBenefitPayQr(requestGeneration, qrData)
