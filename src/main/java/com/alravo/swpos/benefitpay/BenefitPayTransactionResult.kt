/*
 * Carries one transaction outcome, and every field except reference and status defaults to null.
 */
package com.alravo.swpos.benefitpay

data class BenefitPayTransactionResult(
    val referenceNumber: String?,
    val transactionStatus: String?,
    val orderAmount: String? = null,
    val errorCode: String? = null,
    val errorDescription: String? = null
)
