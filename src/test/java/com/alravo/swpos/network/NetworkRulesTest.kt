/*
 * Checks three network rules that need no Android runtime: VswGson's lenient decoding of booleans
 * and numbers in SettingsResponse, how OkHttpHeartbeatPoster maps HTTP outcomes to
 * HeartbeatPostResult, and isRemoteVersionNewer's version comparison. The heartbeat test points
 * the poster at a MockWebServer through a system property and replays queued responses in order.
 */
package com.alravo.swpos.network

import com.alravo.swpos.update.isRemoteVersionNewer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkRulesTest {
    @Test
    fun lenientBooleansAndDoubles() {
        // Booleans arrive as "1" or 0, and numbers arrive as strings, as empty strings or as plain
        // numbers.
        val s = VswGson.instance.fromJson(
            """{"benefitpay_enabled":"1","default_tax_1_rate":"5.5","default_tax_2_rate":"","default_tax_3_rate":2}""",
            SettingsResponse::class.java,
        )
        assertEquals(true, s.benefitpay_enabled)
        assertEquals(5.5, s.default_tax_1_rate!!, 0.0)
        // An empty string decodes to null, not to 0.0.
        assertNull(s.default_tax_2_rate)
        assertEquals(2.0, s.default_tax_3_rate!!, 0.0)
        assertEquals(false, VswGson.instance.fromJson("""{"benefitpay_enabled":0}""", SettingsResponse::class.java).benefitpay_enabled)
        // An unrecognised string gives null rather than a parse error.
        assertNull(VswGson.instance.fromJson("""{"benefitpay_enabled":"maybe"}""", SettingsResponse::class.java).benefitpay_enabled)
    }

    @Test
    fun heartbeatResultMapping() {
        MockWebServer().use { server ->
            listOf(
                MockResponse().setResponseCode(201),
                MockResponse().setResponseCode(401),
                MockResponse().setResponseCode(422).setBody("""{"errors":{"device_name":["is required"]}}"""),
                MockResponse().setResponseCode(503),
            ).forEach(server::enqueue)
            // The poster takes its URL from this property, so the property is set before any post.
            System.setProperty("swpos.heartbeat.url", server.url("/api/v1/devices/heartbeat").toString())
            val poster = OkHttpHeartbeatPoster()
            // The four posts use the queued responses in order: 201 gives Ok, 401 gives
            // Unauthorized, 422 gives Invalid with the errors flattened to "field: message", and
            // 503 gives Skip(503).
            val results = runBlocking { (1..4).map { poster.post("tok", "{}") } }
            assertEquals(
                listOf(HeartbeatPostResult.Ok, HeartbeatPostResult.Unauthorized, HeartbeatPostResult.Invalid("device_name: is required"), HeartbeatPostResult.Skip(503)),
                results,
            )
            // takeRequest returns the first recorded request, which carries the token as a Bearer
            // header.
            assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
            server.shutdown()
            // With the server down no status exists, so the result is Skip(null).
            assertEquals(HeartbeatPostResult.Skip(null), runBlocking { poster.post("tok", "{}") })
        }
    }

    @Test
    fun updateVersionComparison() {
        // Parts compare as numbers, so 10 beats 9, and a leading "v" does not stop the comparison.
        assertTrue(isRemoteVersionNewer("1.10.0", "1.9.1"))
        assertTrue(isRemoteVersionNewer("v2.0", "1.9.1"))
        assertFalse(isRemoteVersionNewer("1.9.1", "1.9.1"))
        // "1.9" against "1.9.0" is not counted as newer.
        assertFalse(isRemoteVersionNewer("1.9", "1.9.0"))
        assertFalse(isRemoteVersionNewer("1.8.9", "1.9.1"))
    }
}
