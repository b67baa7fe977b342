/*
 * Keeps a locally held cart mirrored on the server as a suspended sale, can send that sale by
 * WhatsApp and can delete it. api builds the client and key from stored config; push sends the
 * cart through post and retries once as a new sale when the sale it tried to update is stale;
 * sendWhatsApp and deleteSale take the server sale id that push returned. Failures come back as
 * error strings or are only logged, never thrown. Apart from one Gson instance, no state is kept
 * between calls.
 */
package com.alravo.swpos.data

import com.google.gson.Gson
import com.alravo.swpos.network.ApiErrorBody
import com.alravo.swpos.network.CreateSaleRequest
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.network.SaleCartItemDto
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.network.WhatsAppSaleRequest
import com.alravo.swpos.network.WhatsAppSaleResponse
import com.alravo.swpos.util.AppErrorLog

/**
 * Pushes local holds to the server as suspended sales, sends them via WhatsApp and deletes them.
 */
class SuspendedHoldSync {

    /**
     * post always sets exactly one of the two fields; push can also return an error alone when the
     * cart is empty.
     */
    data class PushResult(
        val serverSaleId: Int? = null,
        val error: String? = null,
    )

    private val gson = Gson()

    /**
     * Returns null when the subdomain or key is missing or blank after trimming; otherwise returns
     * a client for the trimmed subdomain paired with the trimmed key.
     */
    fun api(store: ApiConfigStore): Pair<VswApi, String>? {
        val sub = store.getSubdomain()?.trim().orEmpty()
        val key = store.getApiKey()?.trim().orEmpty()
        if (sub.isEmpty() || key.isEmpty()) return null
        return RetrofitFactory.create(sub) to key
    }

    /** Create or update a suspended sale on the server. */
    suspend fun push(
        api: VswApi,
        apiKey: String,
        holdId: Long,
        locationId: Int,
        registerId: Int,
        employeeId: Int,
        customerId: Int?,
        lines: List<SaleCartItemDto>,
        existingServerSaleId: Int?,
    ): PushResult {
        // Only zero-quantity lines are dropped, so negative quantities still reach the server.
        val body = lines.filter { it.quantity != 0 }
        if (body.isEmpty()) return PushResult(error = "cart is empty")
        // A zero or negative stored id is sent as null, so the first post creates a new sale
        // instead of updating one.
        val updateId = existingServerSaleId?.takeIf { it > 0 }
        val first = post(api, apiKey, holdId, locationId, registerId, employeeId, customerId, body, updateId)
        // A second post happens only if no id came back, a server id was known, and the error text
        // is a stale-sale message. For example, if the stored id is 42 and the reply is "Sale is
        // not suspended", the cart is posted again with no id.
        if (first.serverSaleId != null || existingServerSaleId == null || !isStaleSale(first.error)) {
            return first
        }
        // The known server sale is gone or no longer suspended: create a new one.
        val recreate = post(api, apiKey, holdId, locationId, registerId, employeeId, customerId, body, null)
        return recreate
    }

    suspend fun sendWhatsApp(
        api: VswApi,
        apiKey: String,
        serverSaleId: Int,
        mobile: String,
    ): String? {
        if (mobile.isBlank() || serverSaleId <= 0) return "Sale is not synced"
        return try {
            val resp = api.sendSaleWhatsApp(apiKey, WhatsAppSaleRequest(sale_id = serverSaleId, mobile = mobile))
            // The error body is read only on failure, and it is read once so that both parsing and
            // the fallback message can use it.
            val errorText = if (!resp.isSuccessful) resp.errorBody()?.string() else null
            val parsed = if (resp.isSuccessful) resp.body() else parseWhatsAppError(errorText)
            when {
                // A success counts only when sent is true; a 2xx reply with sent false and a blank
                // error falls through to the HTTP-code message.
                resp.isSuccessful && parsed?.sent == true -> null
                parsed?.error?.isNotBlank() == true -> parsed?.error
                else -> httpErrorMessage(resp.code(), errorText)
            }
        } catch (e: Exception) {
            // Falls back to the exception class name when the message is null or blank.
            e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        }
    }

    /** Best-effort; a 404 from the server is ignored, other failures are only logged. */
    suspend fun deleteSale(api: VswApi, apiKey: String, serverSaleId: Int) {
        if (serverSaleId <= 0) return
        try {
            val resp = api.deleteSuspendedSale(apiKey, serverSaleId)
            // A 404 means the sale is already gone on the server, so it is not logged.
            if (!resp.isSuccessful && resp.code() != 404) {
                val msg = httpErrorMessage(resp.code(), resp.errorBody()?.string())
                AppErrorLog.app("Suspended sale #$serverSaleId delete failed: $msg")
            }
        } catch (e: Exception) {
            val msg = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            AppErrorLog.app("Suspended sale #$serverSaleId delete failed", msg)
        }
    }

    private suspend fun post(
        api: VswApi,
        apiKey: String,
        holdId: Long,
        locationId: Int,
        registerId: Int,
        employeeId: Int,
        customerId: Int?,
        lines: List<SaleCartItemDto>,
        serverSaleId: Int?,
    ): PushResult {
        return try {
            // A customer id of zero or less is sent as null, and a null serverSaleId makes the
            // server create a sale rather than update one.
            val resp = api.createSale(
                apiKey,
                CreateSaleRequest(
                    locationId,
                    registerId,
                    employeeId,
                    customerId?.takeIf { it > 0 },
                    lines,
                    emptyList(),
                    "Hold from SWPOS #$holdId",
                    SUSPENDED,
                    serverSaleId,
                ),
            )
            if (resp.isSuccessful) {
                // A 2xx reply without a positive sale_id is still treated as a failure.
                val id = resp.body()?.sale_id?.takeIf { it > 0 }
                if (id == null) {
                    val msg = "Missing sale_id in response"
                    AppErrorLog.app("Hold #$holdId sync failed: $msg")
                    return PushResult(error = msg)
                }
                PushResult(serverSaleId = id)
            } else {
                val msg = httpErrorMessage(resp.code(), resp.errorBody()?.string())
                AppErrorLog.app("Hold #$holdId sync failed: $msg")
                PushResult(error = msg)
            }
        } catch (e: Exception) {
            val msg = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            AppErrorLog.app("Hold #$holdId sync failed", msg)
            PushResult(error = msg)
        }
    }

    private fun parseWhatsAppError(errorBody: String?): WhatsAppSaleResponse? {
        return try {
            gson.fromJson(errorBody, WhatsAppSaleResponse::class.java)
        } catch (_: Exception) {
            null
        }
    }

    private fun isStaleSale(error: String?): Boolean {
        // The match is exact after trimming and ignoring case, so " Sale_ID not found " matches
        // but a longer message does not.
        val e = error?.trim()?.lowercase().orEmpty()
        return e == "sale_id not found" || e == "sale is not suspended"
    }

    private fun httpErrorMessage(code: Int, body: String?): String {
        val parsed = try {
            gson.fromJson(body, ApiErrorBody::class.java)?.error
        } catch (_: Exception) {
            null
        }
        // Prefers the server's non-blank error field; otherwise it gives a message such as "HTTP
        // 500", which also covers a null or unparsable body.
        return parsed?.takeIf { it.isNotBlank() } ?: "HTTP $code"
    }

    private companion object {
        /** Flag sent with a sale to store it as suspended. */
        const val SUSPENDED = 1
    }
}
