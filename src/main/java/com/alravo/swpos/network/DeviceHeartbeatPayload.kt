/*
 * Builds the heartbeat JSON body and turns the portal's 422 body into one line of text.
 */
package com.alravo.swpos.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object DeviceHeartbeatPayload {
    fun build(deviceName: String, subdomain: String?, appVersion: String, model: String, osVersion: String): String =
        JsonObject().apply {
            addProperty("device_name", deviceName)
            addProperty("subdomain", subdomain)
            addProperty("app_version", appVersion)
            addProperty("platform", "android")
            addProperty("model", model)
            addProperty("os_version", osVersion)
        }.toString()

    /** {"errors":{"field":["msg"]}} gives "field: msg"; a "message" or a plain body is returned as it is. */
    fun errorsText(body: String): String {
        val obj = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return body.trim()
        val errors = obj.get("errors")
        if (errors != null && errors.isJsonObject) {
            return errors.asJsonObject.entrySet().joinToString("; ") { (field, v) ->
                val msgs = if (v.isJsonArray) v.asJsonArray.joinToString(", ") { it.asString } else v.asString
                "$field: $msgs"
            }
        }
        return obj.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: body.trim()
    }
}
