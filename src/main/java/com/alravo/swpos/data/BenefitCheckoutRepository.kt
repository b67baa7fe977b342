/*
 * Reads BenefitPay merchant settings from the local database, wraps optional VSW API calls, and
 * drives a payment over the device WebSocket. loadConfig yields the config that connectSocket
 * needs, and awaitQrFromSocket suspends until that socket delivers the first QR payload. Failures
 * before the QR arrives abort the wait, while later results go to caller callbacks. classifyStatus
 * maps free-text remote statuses onto three outcomes. The API helpers turn non-2xx replies into
 * null, but network exceptions from create and status still reach the caller.
 */
package com.alravo.swpos.data

import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.alravo.swpos.benefitpay.BenefitPayClient
import com.alravo.swpos.benefitpay.BenefitPayTransactionResult
import com.alravo.swpos.network.ApiErrorBody
import com.alravo.swpos.network.BenefitCheckoutCancelRequest
import com.alravo.swpos.network.BenefitCheckoutRequest
import com.alravo.swpos.network.BenefitCheckoutResponse
import com.alravo.swpos.network.BenefitCheckoutStatusResponse
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.util.Money
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.WebSocket
import retrofit2.Response

/**
 * BenefitPay checkout over the device WebSocket.
 * VSW API calls for create/status/cancel are optional and return null or are ignored on failure.
 */
class BenefitCheckoutRepository {

    private val gson = Gson()

    fun loadConfig(db: SQLiteDatabase): BenefitPayConfig? {
        return try {
            db.rawQuery(
                """SELECT benefitpay_enabled, benefitpay_merchant_id, benefitpay_app_id,
       benefitpay_secret_key, benefitpay_auth_token
FROM settings
WHERE id = 1""",
                null,
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // A NULL flag counts as disabled, and any non-zero integer counts as enabled.
                val enabled = !cursor.isNull(0) && cursor.getInt(0) != 0
                val merchant = cursor.getString(1)?.takeIf { it.isNotBlank() }
                val appId = cursor.getString(2)?.takeIf { it.isNotBlank() }
                // The fourth column is read only when the third is NULL or blank, so a filled
                // third column always wins.
                val auth = cursor.getString(3)?.takeIf { it.isNotBlank() }
                    ?: cursor.getString(4)?.takeIf { it.isNotBlank() }
                // A config is returned only when the row is enabled and all three values are
                // present, and any query exception also gives null.
                if (!enabled || merchant == null || appId == null || auth == null) {
                    null
                } else {
                    BenefitPayConfig(merchant, appId, auth)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    suspend fun createQr(
        api: VswApi,
        apiKey: String,
        request: BenefitCheckoutRequest,
    ): BenefitCheckoutResponse? {
        return optionalBody(api.createBenefitQr(apiKey, request))
    }

    suspend fun createPaylink(
        api: VswApi,
        apiKey: String,
        request: BenefitCheckoutRequest,
    ): BenefitCheckoutResponse? {
        return optionalBody(api.createBenefitPaylink(apiKey, request))
    }

    suspend fun getStatus(
        api: VswApi,
        apiKey: String,
        reference: String,
    ): BenefitCheckoutStatusResponse? {
        return optionalBody(api.getBenefitPayStatus(apiKey, reference))
    }

    suspend fun cancelRemote(api: VswApi, apiKey: String, reference: String) {
        try {
            api.cancelBenefitPay(apiKey, BenefitCheckoutCancelRequest(reference))
        } catch (_: Exception) {
            // Remote cancel failures are ignored.
        }
    }

    fun classifyStatus(raw: String?): BenefitRemoteStatus {
        // Input is trimmed and lowercased before matching, so " Completed " becomes "completed"
        // and is PAID. Null or unknown text falls through to PENDING.
        val status = raw?.trim()?.lowercase(Locale.US).orEmpty()
        return when {
            // The literal "1" is the only numeric value treated as PAID.
            status in PAID_STATUSES || status == "1" -> BenefitRemoteStatus.PAID
            status in FAILED_STATUSES -> BenefitRemoteStatus.FAILED
            else -> BenefitRemoteStatus.PENDING
        }
    }

    /** Connect device socket; caller owns lifecycle via the returned [WebSocket]. */
    fun connectSocket(
        config: BenefitPayConfig,
        reference: String,
        amount: Double,
        onQr: (qrData: String, paymentUrl: String?) -> Unit,
        onSuccess: (BenefitPayTransactionResult) -> Unit,
        onFailure: (BenefitPayTransactionResult) -> Unit,
    ): WebSocket = BenefitPayClient.connect(
        reference,
        config.merchantId,
        config.appId,
        config.authToken,
        String.format(Locale.US, "%.3f", Money.roundForApi(amount)),
        { qrData: String ->
            val paymentUrl = paymentUrlFromPayload(qrData)
            // The URL is null unless the payload itself is an http or https link.
            onQr(qrData, paymentUrl)
        },
        onSuccess,
        onFailure,
        { message: String ->
            onFailure(
                BenefitPayTransactionResult(
                    reference,
                    null,
                    errorDescription = message,
                ),
            )
        },
    )

    /**
     * Resumes once with the first QR and optional URL. Success results always reach onPaid, but
     * failures reach onFailed only after the QR has resumed the call.
     */
    suspend fun awaitQrFromSocket(
        socketHolder: (WebSocket) -> Unit,
        config: BenefitPayConfig,
        reference: String,
        amount: Double,
        onPaid: (BenefitPayTransactionResult) -> Unit,
        onFailed: (BenefitPayTransactionResult) -> Unit,
    ): Pair<String, String?> = suspendCancellableCoroutine { cont ->
        val socket = connectSocket(
            config = config,
            reference = reference,
            amount = amount,
            onQr = { qr, url ->
                if (cont.isActive) cont.resume(Pair(qr, url))
            },
            onSuccess = onPaid,
            onFailure = { result ->
                if (cont.isActive) {
                    // Before any QR arrives, a failure cancels the wait with an IOException that
                    // carries the description or a default message.
                    cont.cancel(IOException(result.errorDescription ?: "Payment failed"))
                } else {
                    onFailed(result)
                }
            },
        )
        // The socket is handed out right away so the caller can close it once this call returns.
        socketHolder(socket)
        // Cancelling closes the socket with the standard normal-closure code 1000, and close
        // errors are swallowed.
        cont.invokeOnCancellation {
            try {
                socket.close(1000, "cancelled")
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    fun paymentUrlFromPayload(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }
        return trimmed
    }

    /**
     * Both a non-2xx reply and a 2xx reply with no body give null.
     */
    private fun <T> optionalBody(response: Response<T>): T? {
        if (!response.isSuccessful) return null
        return response.body()
    }

    fun httpError(response: Response<*>): String? {
        return try {
            // Reads the error body as JSON and returns its error field, giving null when the body
            // is absent or cannot be parsed.
            gson.fromJson(response.errorBody()?.string(), ApiErrorBody::class.java)?.error
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * Matched against the normalized text from classifyStatus, so all entries are lowercase.
         */
        private val PAID_STATUSES = setOf(
            "paid", "success", "successful", "completed", "complete",
            "captured", "approved", "settled",
        )
        private val FAILED_STATUSES = setOf(
            "failed", "fail", "cancelled", "canceled", "expired",
            "declined", "rejected", "error",
        )
    }
}
