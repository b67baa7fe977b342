/*
 * Stand-in for every server the app talks to, on one local HTTP port (okhttp3 MockWebServer with
 * a Dispatcher; state and rules in StandInState):
 *   /api/vsw/...                         store backend (VswApi), x-api-key checked
 *   /api/v1/sales                        returns (CreateReturnSaleRequest)
 *   /restaurant/{subdomain}/api/sync/... restaurant service (RestaurantApi)
 *   /central/api/sync/...                central service (RestaurantCatalogApi)
 *   /api/v1/devices/heartbeat            device portal heartbeat (Bearer token)
 *   /benefit-webcheckout/ws/webcheckout  BenefitPay checkout WebSocket
 *   /update/latest, /update/swpos-V.apk  app update service
 *   <settings.company_logo>              company logo PNG (logo host)
 *   /receipts/{id}                       receipt_url of a sale
 *   /stand-in/...                        what the outside world does: the customer pays or fails a
 *                                        BenefitPay reference, a diner's phone places a menu order
 *                                        or taps a pager, the shop flips restaurant mode; GET state.
 * In-process: val s = BackendStandIn.start(File("stubs/seed.json")); s.applySystemProperties(); ...; s.close()
 */
package com.alravo.swpos.stubs

import com.google.gson.JsonObject
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class BackendStandIn private constructor(val state: StandInState, private val server: MockWebServer) : Closeable {
    val port: Int get() = server.port
    val url: String get() = "http://$HOST:$port"

    /** The JVM system properties the app reads for its hosts, pointing at this instance. */
    val properties: Map<String, String>
        get() = mapOf(
            "swpos.backend.host" to url,
            "swpos.logo.host" to url,
            "swpos.heartbeat.url" to "$url$HEARTBEAT",
            "swpos.benefitpay.ws" to "ws://$HOST:$port$BENEFIT_WS",
            "swpos.restaurant.url" to "$url/restaurant/%s/api/",
            "swpos.central.url" to "$url/central/api/",
            "swpos.update.url" to "$url/update/latest",
        )

    fun applySystemProperties() = properties.forEach { (k, v) -> System.setProperty(k, v) }
    fun clearSystemProperties() = properties.keys.forEach { System.clearProperty(it) }
    override fun close() = server.shutdown()

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val u = request.requestUrl ?: return reply(400, mapOf("error" to "bad request"))
            if (u.encodedPath == BENEFIT_WS) return MockResponse().withWebSocketUpgrade(socketListener())
            val method = request.method ?: "GET"
            val raw = request.body.readUtf8()
            return synchronized(state) {
                state.calls += "$method ${request.path}"
                try {
                    when (val r = route(method, u, raw) { request.getHeader(it) }) {
                        is MockResponse -> r
                        is Res -> reply(r.code, r.body)
                        else -> reply(200, r)
                    }
                } catch (e: StandInError) {
                    reply(e.code, e.body)
                } catch (e: Exception) {
                    reply(500, mapOf("error" to (e.message ?: e.toString())))
                }
            }
        }
    }

    private fun socketListener() = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(state) {
            state.calls += "WS $text"
            state.benefitSocketMessage(webSocket, text) { ref -> checkoutUrl(ref) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        private fun drop(ws: WebSocket) = synchronized(state) { state.benefitPayments.values.forEach { it.sockets.remove(ws) } }
    }

    private fun checkoutUrl(ref: String) = "$url/stand-in/benefitpay/checkout?reference=$ref"

    private fun body(raw: String): JsonObject =
        runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull() ?: fail(400, "request body must be a JSON object")

    private fun route(m: String, u: HttpUrl, raw: String, header: (String) -> String?): Any? {
        val path = u.encodedPath
        val s = state
        fun keyed() { if (header("x-api-key") != s.apiKey) fail(401, "Invalid API key") }
        return when {
            path.startsWith("/api/vsw/") -> { keyed(); vsw(m, path.removePrefix("/api/vsw/").trimEnd('/'), u, raw) }
            path == "/api/v1/sales" && m == "POST" -> { keyed(); s.createSale(body(raw), url, isReturn = true) }
            path == HEARTBEAT && m == "POST" -> s.heartbeat(header("Authorization"), raw)
            path.startsWith("/central/api/") -> restaurant(null, m, path.removePrefix("/central/api/"), u, raw, header("X-Api-Key"))
            path.startsWith("/restaurant/") -> {
                val parts = path.removePrefix("/restaurant/").split('/', limit = 3)
                if (parts.size < 3 || parts[1] != "api") failR(404, "Not found.")
                restaurant(parts[0], m, parts[2], u, raw, header("X-Api-Key"))
            }
            path == "/update/latest" -> if (u.queryParameter("platform").let { it != null && it != "android" }) fail(404, "no build for this platform") else mapOf("version" to s.updateVersion, "apk_url" to "$url/update/swpos-${s.updateVersion}.apk")
            path == "/update/swpos-${s.updateVersion}.apk" ->
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk(s.updateVersion)))
            path.startsWith("/receipts/") -> s.sale(path.substringAfterLast('/').toIntOrNull())
            path.startsWith("/stand-in/") -> control(m, path.removePrefix("/stand-in/"), u, raw)
            m == "GET" && path == logoPath() -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(logoPng))
            else -> fail(404, "no route for $m $path")
        }
    }

    /** The store backend, paths relative to /api/vsw/. */
    private fun vsw(m: String, p: String, u: HttpUrl, raw: String): Any? {
        val s = state
        fun q(n: String) = u.queryParameter(n)
        fun page(list: List<JsonObject>): List<JsonObject> =
            list.drop(q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0).take(q("limit")?.toIntOrNull()?.coerceAtLeast(0) ?: 100)
        val seg = p.split('/')
        val id = seg.getOrNull(1)?.toIntOrNull()
        return when ("$m ${if (seg.size == 2 && id != null) seg[0] + "/{id}" else p}") {
            "GET registers/status" -> s.registerStatus(q("register_id")?.toIntOrNull())
            "POST registers/open" -> s.openRegister(body(raw))
            "POST registers/add" -> s.moveMoney(body(raw), add = true)
            "POST registers/subtract" -> s.moveMoney(body(raw), add = false)
            "POST registers/close" -> s.closeRegister(body(raw))
            "GET registers" -> page(s.registers)
            "GET customers" -> page(s.searchCustomers(q("search")))
            "POST customers" -> s.writeCustomer(body(raw), null)
            "GET customers/{id}" -> s.customerOut(s.customer(id) ?: fail(404, "customer not found"))
            "POST customers/{id}" -> s.writeCustomer(body(raw), s.customer(id) ?: fail(404, "customer not found"))
            "GET employees" -> page(s.employees)
            "GET categories" -> page(s.categories)
            "GET locations" -> page(s.locations)
            "GET tax_classes" -> page(s.taxClasses)
            "GET giftcards" -> page(s.giftcards)
            "GET settings" -> s.settings
            "GET subscription" -> s.subscription
            "GET price_rules" -> page(s.priceRuleList())
            "GET price_rules/{id}" -> s.priceRule(id)
            "GET items" -> page(s.searchItems(q("search"), q("location_id")?.toIntOrNull()))
            "POST sales" -> s.createSale(body(raw), url, isReturn = false)
            "POST sales/whatsapp" -> s.sendWhatsApp(body(raw))
            "GET sales/{id}" -> s.sale(id)
            "DELETE sales/{id}" -> s.deleteSale(id)
            "POST benefitpay/qr" -> body(raw).let { b -> s.benefitStart(b.str("reference"), b.num("amount")).let { it.json().apply { addProperty("qr_data", checkoutUrl(it.reference)) } } }
            "POST benefitpay/paylink" -> body(raw).let { b -> s.benefitStart(b.str("reference"), b.num("amount")).let { it.json().apply { addProperty("payment_url", checkoutUrl(it.reference)) } } }
            "GET benefitpay/status" -> s.benefitPayment(q("reference")).json()
            "POST benefitpay/cancel" -> s.benefitCancel(body(raw).str("reference")).json()
            else -> fail(404, "no route for $m $p")
        }
    }

    /** The restaurant service (sub = store subdomain) or the central one (sub = null), paths relative to api/. */
    private fun restaurant(sub: String?, m: String, p: String, u: HttpUrl, raw: String, key: String?): Any? {
        val s = state
        if (key.isNullOrBlank()) failR(401, "Unauthenticated.")
        if ((sub != null && sub != s.subdomain) || !s.restaurantMode) failR(404, "Merchant not found.")
        fun merchant(v: String?) {
            if (v.isNullOrBlank()) failR(422, "The res uuid field is required.", "res_uuid")
            if (v != s.merchantUuid) failR(404, "Merchant not found.")
        }
        fun q(n: String) = u.queryParameter(n)
        val seg = p.trimEnd('/').split('/')
        val path = if (seg.size >= 3 && seg[1] == "orders") "sync/orders/{uuid}" + seg.drop(3).joinToString("") { "/$it" } else seg.joinToString("/")
        if (path != "sync/merchants" && !(path == "sync/tables" && sub != null)) {
            merchant(if (m == "GET" || path.startsWith("sync/orders/")) q("res_uuid") ?: q("merchant_uuid") else body(raw).str("res_uuid"))
        }
        return when ("$m $path") {
            "GET sync/merchants" -> mapOf("uuid" to s.merchantUuid, "name" to s.settings.str("company"))
            "GET sync/tables" -> s.tablesResponse()
            "GET sync/floors" -> s.floorsResponse()
            "GET sync/order-types" -> mapOf("order_types" to s.orderTypes)
            "GET sync/delivery-providers" -> mapOf("delivery_providers" to s.deliveryProviders)
            "GET sync/settings" -> q("key").let { k -> mapOf("key" to k, "value" to (s.restaurantSettings.str(k ?: "") ?: failR(404, "Setting not found."))) }
            "GET sync/orders" -> mapOf("orders" to s.menuOrders.values.toList())
            "GET sync/orders/{uuid}" -> s.menuOrder(seg[2])
            "POST sync/orders/{uuid}/approve" -> s.approveMenuOrder(seg[2])
            "GET sync/pagers" -> mapOf("pagers" to s.pagers.filter { q("client_token") == null || it.str("client_token") == q("client_token") })
            "POST sync/pagers" -> s.createPager(body(raw))
            "POST sync/pagers/ready" -> s.ringPager(body(raw).str("client_token"))
            "POST sync/pagers/done" -> s.donePager(body(raw).str("client_token"))
            "POST sync/pos-push-tokens" -> s.upsertPushToken(body(raw))
            "DELETE sync/pos-push-tokens" -> s.deletePushToken(body(raw))
            else -> failR(404, "Not found.")
        }
    }

    /** What happens outside the app: customers paying, diners ordering and tapping pagers. */
    private fun control(m: String, p: String, u: HttpUrl, raw: String): Any? {
        val s = state
        fun q(n: String) = u.queryParameter(n)
        return when ("$m $p") {
            "POST benefitpay/pay" -> s.benefitFinish(q("reference"), paid = true).json()
            "POST benefitpay/fail" -> s.benefitFinish(q("reference"), paid = false).json()
            "GET benefitpay/checkout" -> s.benefitPayment(q("reference")).json()
            "POST menu-orders" -> s.placeMenuOrder(body(raw))
            "POST pagers/ack" -> s.ackPager(q("number"), q("uuid"))
            "POST restaurant-mode" -> { s.restaurantMode = q("on")?.let { it == "1" || it == "true" } ?: !s.restaurantMode; mapOf("is_restaurant" to s.restaurantMode) }
            "GET state" -> mapOf(
                "sales" to s.sales.values, "register_status" to s.registers.map { s.registerStatus(it.int("register_id")) },
                "customers" to s.customers, "whatsapp_sends" to s.whatsappSends, "pagers" to s.pagers, "pager_calls" to s.pagerCalls,
                "menu_orders" to s.menuOrders.values, "push_tokens" to s.pushTokens.values, "heartbeats" to s.heartbeats,
                "benefitpay" to s.benefitPayments.values.map { it.json() }, "calls" to s.calls,
            )
            else -> fail(404, "no route for $m /stand-in/$p")
        }
    }

    /** The logo's path on the logo host: settings.company_logo when it is relative. */
    private fun logoPath(): String? = state.settings.str("company_logo")?.trim()
        ?.takeUnless { it.startsWith("http://", true) || it.startsWith("https://", true) || it.startsWith("//") }
        ?.let { if (it.startsWith("/")) it else "/$it" }

    private val logoPng: ByteArray by lazy {
        System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(240, 96, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 240, 96)
            color = Color.BLACK; fillOval(12, 12, 72, 72); fillRect(100, 24, 128, 14); fillRect(100, 58, 96, 14)
            color = Color.WHITE; fillOval(32, 32, 32, 32)
            dispose()
        }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A small package file for the update download (a zip, as an APK is). */
    private fun apk(version: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("META-INF/MANIFEST.MF")); z.write("Manifest-Version: 1.0\n".toByteArray()); z.closeEntry()
            // The archive holds no AndroidManifest.xml or compiled code, so Android cannot install
            // it as a package, unlike a real APK.
            z.putNextEntry(ZipEntry("assets/version.txt")); z.write("com.alravo.swpos $version\n".toByteArray()); z.closeEntry()
        }
    }.toByteArray()

    private fun reply(code: Int, body: Any?): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    companion object {
        const val HOST = "127.0.0.1"
        const val HEARTBEAT = "/api/v1/devices/heartbeat"
        const val BENEFIT_WS = "/benefit-webcheckout/ws/webcheckout"

        /** -Dswpos.stubs.seed=..., else stubs/seed.json under the working directory. */
        @JvmStatic
        fun seedFile(): File = File(System.getProperty("swpos.stubs.seed") ?: "stubs/seed.json")

        /** Starts on [port] (0 = any free port) on 127.0.0.1, state seeded from [seed]. */
        @JvmStatic
        @JvmOverloads
        fun start(seed: File = seedFile(), port: Int = 0): BackendStandIn {
            val state = StandInState(gson.fromJson(seed.readText(), JsonObject::class.java))
            val server = MockWebServer()
            val standIn = BackendStandIn(state, server)
            server.dispatcher = standIn.Router()
            server.start(InetAddress.getByName(HOST), port)
            return standIn
        }
    }
}
