/*
 * Polls a checkout's remote status every two seconds until it is paid or failed, or until a newer
 * checkout supersedes it.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.R
import com.alravo.swpos.benefitpay.BenefitPayTransactionResult
import com.alravo.swpos.data.BenefitRemoteStatus
import kotlinx.coroutines.delay

internal suspend fun QuickSalesViewModel.pollCheckout(generation: Long, reference: String, amount: Double) {
    while (true) {
        // This check runs before each wait, so a superseded poll stops without reporting anything.
        if (generation != checkoutGeneration) return
        kotlinx.coroutines.delay(2_000)
        // A missing client or key, or a status call that throws, is retried after the next wait.
        val api = apiClient() ?: continue
        val apiKey = apiConfigStore.getApiKey() ?: continue
        val repo = checkoutRepository
        val status = try {
            repo.getStatus(api, apiKey, reference)
        } catch (_: Exception) {
            null
        } ?: continue

        // The status field is preferred over transaction_status, and a pending result just loops
        // again.
        when (repo.classifyStatus(status.status ?: status.transaction_status)) {
            BenefitRemoteStatus.PAID -> {
                // The reference falls back to the polled one, and the amount becomes text or null.
                onCheckoutPaid(
                    generation,
                    BenefitPayTransactionResult(
                        referenceNumber = status.reference ?: reference,
                        transactionStatus = status.status ?: status.transaction_status,
                        orderAmount = status.amount?.toString(),
                    ),
                    amount,
                )
                return
            }
            BenefitRemoteStatus.FAILED -> {
                onCheckoutFailed(generation, appString(R.string.quick_sales_payment_failed))
                return
            }
            BenefitRemoteStatus.PENDING -> Unit
        }
    }
}
