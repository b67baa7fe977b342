/*
 * Opens a WebSocket to a checkout service, asks it for a QR code once connected, and passes each
 * reply to the caller's callbacks. connect builds the listener. onOpen sends a generateqr request
 * carrying the merchant, token and amount fields. onMessage dispatches the qr and transaction
 * actions. handleTransaction turns a transaction payload into a result and uses
 * parseTransactionStatus to choose success or failure.
 */
package com.alravo.swpos.benefitpay

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

object BenefitPayClient {

    private val WS_URL get() = System.getProperty("swpos.benefitpay.ws", "wss://www.test-benefitpay.bh/benefit-webcheckout/ws/webcheckout")

    /**
     * A read timeout of 0 disables it in OkHttp, so the socket can sit idle while the customer
     * scans and pays.
     */
    private val httpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Returns the socket immediately, and every outcome arrives later through the callbacks on
     * OkHttp's listener thread. Apart from answering a close that the server starts, nothing here
     * closes the socket, so that is left to the caller.
     */
    fun connect(
        referenceNumber: String,
        merchantId: String,
        appId: String,
        authToken: String,
        amount: String,
        onQr: (String) -> Unit,
        onSuccess: (BenefitPayTransactionResult) -> Unit,
        onFailure: (BenefitPayTransactionResult) -> Unit,
        onConnectionError: (String) -> Unit
    ): WebSocket {
        val request = Request.Builder().url(WS_URL).build()
        var done = false
        return httpClient.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                val msg = JsonObject().apply {
                    addProperty("action", "generateqr")
                    add("data", JsonObject().apply {
                        addProperty("referenceNumber", referenceNumber)
                        addProperty("merchantId", merchantId)
                        addProperty("appId", appId)
                        addProperty("transactionAmount", amount)
                        addProperty("transactionCurrency", "BHD")
                        addProperty("authorizationToken", authToken)
                    })
                }
                webSocket.send(gson.toJson(msg))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that fail to parse, or that parse to null, such as empty text, are
                // dropped without any callback.
                val root = try {
                    gson.fromJson(text, JsonObject::class.java) ?: return
                } catch (_: Exception) {
                    return
                }
                when (root.get("action")?.asString) {
                    "qr" -> {
                        // If the data object is missing, or qrData is missing, JSON null or blank,
                        // onQr is not called.
                        val qrData = root.getAsJsonObject("data")
                            ?.get("qrData")
                            ?.takeUnless { it.isJsonNull }
                            ?.asString
                        if (!qrData.isNullOrBlank()) onQr(qrData)
                    }
                    "transaction" -> handleTransaction(
                        root,
                        referenceNumber,
                        { done = true; onSuccess(it) },
                        { done = true; onFailure(it) }
                    )
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // close returns false when this side closed first, so only a close that the
                // server starts is reported.
                if (!done && webSocket.close(1000, null)) {
                    done = true
                    onConnectionError(reason.ifBlank { "Connection closed" })
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onConnectionError(t.message?.ifBlank { "Connection failed" } ?: "Connection failed")
            }
        })
    }

    private fun handleTransaction(
        root: JsonObject,
        requestedReference: String,
        onSuccess: (BenefitPayTransactionResult) -> Unit,
        onFailure: (BenefitPayTransactionResult) -> Unit
    ) {
        val data = root.getAsJsonObject("data") ?: return
        // The reply's referenceNumber is preferred, and the requested one is used only when it is
        // missing, null or blank.
        val result = BenefitPayTransactionResult(
            referenceNumber   = data.optionalString("referenceNumber") ?: requestedReference,
            transactionStatus = data.displayString("transactionStatus"),
            orderAmount       = data.optionalString("orderAmount"),
            errorCode         = data.optionalString("errorCode"),
            errorDescription  = data.optionalString("errorDescription"),
        )
        // Only a status that parses to exactly 1 is success, for example the number 1, the string
        // " 1 " or true. Missing, unparsable or other values go to onFailure.
        if (parseTransactionStatus(data["transactionStatus"]) == 1) {
            onSuccess(result)
        } else {
            onFailure(result.copy(errorDescription = result.errorDescription ?: "Payment failed"))
        }
    }

    /**
     * Numbers go through asInt and booleans map to 1 or 0. Strings are trimmed and then parsed, so
     * "abc" gives null. Missing, JSON null, objects and arrays also give null.
     */
    internal fun parseTransactionStatus(el: JsonElement?): Int? {
        if (el == null || el.isJsonNull || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            p.isBoolean -> if (p.asBoolean) 1 else 0
            p.isString -> p.asString.trim().toIntOrNull()
            else -> null
        }
    }

    // Returns null for JSON null, blank, or missing
    private fun JsonObject.optionalString(key: String): String? {
        val el = get(key) ?: return null
        if (el.isJsonNull) return null
        // When asString throws, as for an object, the element's JSON text is used with its outer
        // quotes stripped.
        return try { el.asString.takeIf { it.isNotBlank() } } catch (_: Exception) { el.toString().trim('"').takeIf { it.isNotBlank() } }
    }

    // Returns the trimmed text of a JSON primitive, or null if missing, non-primitive or blank
    private fun JsonObject.displayString(key: String): String? {
        val el = get(key) ?: return null
        if (el.isJsonNull || !el.isJsonPrimitive) return null
        val p = el.asJsonPrimitive
        // Strings keep their content, while numbers and booleans use their JSON text, so 1 gives
        // "1".
        val raw = if (p.isString) p.asString else p.toString()
        return raw.trim().takeIf { it.isNotBlank() }
    }

    internal val gson = Gson()
}
