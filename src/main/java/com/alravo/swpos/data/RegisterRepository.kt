/*
 * Wraps the register endpoints of VswApi: status lookup, opening, closing and adding or removing
 * drawer cash. Each method builds its request DTO, turning blank notes and empty denomination maps
 * into null, sends it with the caller's api and key, and passes the Retrofit Response through
 * requireBody. That helper yields the RegisterStatusDto or throws IOException. The only shared
 * state is one Gson instance used to read error bodies.
 */
package com.alravo.swpos.data

import com.google.gson.Gson
import com.alravo.swpos.network.ApiErrorBody
import com.alravo.swpos.network.RegisterCloseRequest
import com.alravo.swpos.network.RegisterDrawerRequest
import com.alravo.swpos.network.RegisterOpenRequest
import com.alravo.swpos.network.RegisterStatusDto
import com.alravo.swpos.network.VswApi
import java.io.IOException
import retrofit2.Response

class RegisterRepository {
    private val gson = Gson()

    suspend fun getStatus(api: VswApi, apiKey: String, registerId: Int): RegisterStatusDto =
        api.getRegisterStatus(apiKey, registerId).requireBody("register status")

    suspend fun open(
        api: VswApi,
        apiKey: String,
        registerId: Int,
        employeeId: Int,
        openingAmounts: Map<String, Double>,
        denoms: Map<String, Int>?
    ): RegisterStatusDto {
        val body = RegisterOpenRequest(
            register_id = registerId,
            employee_id = employeeId,
            opening_amounts = openingAmounts,
            denoms = denoms?.takeIf { it.isNotEmpty() }
        )
        return api.openRegister(apiKey, body).requireBody("open register")
    }

    suspend fun close(
        api: VswApi,
        apiKey: String,
        registerId: Int,
        employeeId: Int,
        closingAmounts: Map<String, Double>,
        notes: String?,
        denoms: Map<String, Int>?
    ): RegisterStatusDto {
        val body = RegisterCloseRequest(
            register_id = registerId,
            employee_id = employeeId,
            closing_amounts = closingAmounts,
            notes = notes?.takeIf { it.isNotBlank() },
            denoms = denoms?.takeIf { it.isNotEmpty() }
        )
        return api.closeRegister(apiKey, body).requireBody("close register")
    }

    suspend fun addOrSubtract(
        api: VswApi,
        apiKey: String,
        registerId: Int,
        employeeId: Int,
        add: Boolean,
        paymentType: String,
        amount: Double,
        note: String?
    ): RegisterStatusDto {
        val body = RegisterDrawerRequest(
            register_id = registerId,
            employee_id = employeeId,
            payment_type = paymentType,
            amount = amount,
            note = note?.takeIf { it.isNotBlank() }
        )
        // Both endpoints receive the identical body; only the add flag picks which one, and amount
        // is never negated here.
        val resp = if (add) api.addRegisterAmount(apiKey, body) else api.subtractRegisterAmount(apiKey, body)
        return resp.requireBody(if (add) "add to drawer" else "remove from drawer")
    }

    /**
     * A success with no body and an HTTP failure both end as IOException, so callers need only one
     * catch path.
     */
    private fun <T> Response<T>.requireBody(resource: String): T {
        if (isSuccessful) {
            return body() ?: throw IOException("Empty $resource response")
        }
        // The error body may be absent, which leaves err null and leads to the fallback message.
        val err = errorBody()?.string()
        throw IOException(httpErrorMessage(code(), err, resource))
    }

    private fun httpErrorMessage(code: Int, errorBody: String?, resource: String): String {
        // For an error body like {"error":"Register already open"} the server text is used;
        // malformed JSON, a missing error field or a blank one gives, for example, "Unexpected
        // error syncing close register (HTTP 409)".
        val message = try {
            gson.fromJson(errorBody, ApiErrorBody::class.java)?.error
        } catch (e: Exception) {
            null
        }?.takeIf { it.isNotBlank() }

        return message ?: "Unexpected error syncing $resource (HTTP $code)"
    }
}
