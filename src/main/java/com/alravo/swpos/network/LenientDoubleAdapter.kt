/*
 * Reads a boxed Double from a number, a numeric string or a boolean (true is 1); null, a blank or a
 * non-numeric string gives null.
 */
package com.alravo.swpos.network

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class LenientDoubleAdapter : TypeAdapter<Double?>() {
    override fun write(out: JsonWriter, value: Double?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Double? = when (reader.peek()) {
        JsonToken.NULL -> { reader.nextNull(); null }
        JsonToken.NUMBER -> reader.nextDouble()
        JsonToken.STRING -> reader.nextString().trim().toDoubleOrNull()
        JsonToken.BOOLEAN -> if (reader.nextBoolean()) 1.0 else 0.0
        else -> { reader.skipValue(); null }
    }
}
