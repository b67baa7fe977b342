/*
 * Turns a raw pagers response body into a list of RestaurantPagerResponse. A blank or null body
 * gives an empty list, while invalid JSON or an unrecognised shape gives null, so callers can tell
 * "no pagers" apart from a bad response.
 */
package com.alravo.swpos.pager

import com.google.gson.JsonParser
import com.alravo.swpos.network.RestaurantPagerResponse
import com.alravo.swpos.network.VswGson

/** Разбор ответа pagers: массив, массив pagers/data, объект data или одиночный объект с uuid. */
object PagerPayloads {
    fun parse(json: String?): List<RestaurantPagerResponse>? {
        val body = json?.trim().orEmpty()
        if (body.isEmpty()) return emptyList()
        val root = try {
            JsonParser.parseString(body)
        } catch (e: Exception) {
            return null
        }
        // Non-object elements are skipped silently: [{"uuid":"x"},1] yields one pager.
        if (root.isJsonArray) return root.asJsonArray.mapNotNull { element ->
            if (element.isJsonObject) {
                VswGson.instance.fromJson(element, RestaurantPagerResponse::class.java)
            } else {
                null
            }
        }
        if (!root.isJsonObject) return null
        val object_ = root.asJsonObject
        // "pagers" is checked before "data", so an object that holds both arrays uses "pagers".
        val array = when {
            object_.has("pagers") && object_["pagers"].isJsonArray -> object_.getAsJsonArray("pagers")
            object_.has("data") && object_["data"].isJsonArray -> object_.getAsJsonArray("data")
            else -> null
        }
        if (array != null) return array.mapNotNull { element ->
            if (element.isJsonObject) {
                VswGson.instance.fromJson(element, RestaurantPagerResponse::class.java)
            } else {
                null
            }
        }
        // Reached only when "data" is not an array.
        if (object_.has("data") && object_["data"].isJsonObject) {
            return listOf(VswGson.instance.fromJson(object_["data"], RestaurantPagerResponse::class.java))
        }
        // A bare object counts as a single pager only if it has a "uuid" key; otherwise the result
        // is null.
        if (object_.has("uuid")) {
            return listOf(VswGson.instance.fromJson(object_, RestaurantPagerResponse::class.java))
        }
        return null
    }
}
