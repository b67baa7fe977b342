/*
 * Exposes one shared Gson instance that parses boxed Boolean and Double values through the
 * registered lenient adapters.
 */
package com.alravo.swpos.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Builds Gson with lenient adapters for Boolean and Double values.
 */
object VswGson {
    val instance: Gson = GsonBuilder()
        .registerTypeAdapter(java.lang.Boolean::class.java, LenientBooleanAdapter())
        .registerTypeAdapter(java.lang.Double::class.java, LenientDoubleAdapter())
        .create()
}
