/*
 * Stand-in for the data and rules behind the shop's servers: the store backend (VSW API), the
 * restaurant/central service, BenefitPay and the device portal. Everything lives in memory, is
 * seeded from stubs/seed.json and is changed by the calls the app makes: sales are priced and
 * taxed here, register status is computed from the opens, sales, drawer moves and closes posted,
 * customers get ids, pagers and menu orders keep their state. The record lists (calls, sales,
 * whatsappSends, pagerCalls, heartbeats, ...) are for tests to read; hold the lock
 * (synchronized(state)) while reading, the server thread writes under it.
 */
package com.alravo.swpos.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.WebSocket
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.UUID

/** An HTTP error reply: [body] is sent as JSON with status [code]. */
class StandInError(val code: Int, val body: Any) : RuntimeException(body.toString())

/** Store-API error shape (ApiErrorBody {error}). */
internal fun fail(code: Int, msg: String): Nothing = throw StandInError(code, mapOf("error" to msg))

/** Restaurant-service error shape ({message, errors}). */
internal fun failR(code: Int, msg: String, field: String? = null): Nothing =
    throw StandInError(code, mapOf("message" to msg, "errors" to field?.let { mapOf(it to listOf(msg)) }))

/** A reply with a status other than 200. */
class Res(val code: Int, val body: Any?)

internal val gson = GsonBuilder().disableHtmlEscaping().create()
internal fun JsonObject.el(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
internal fun JsonObject.str(k: String): String? = el(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.num(k: String): Double? = el(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }
internal fun JsonObject.int(k: String): Int? = num(k)?.toInt()
internal fun JsonObject.bool(k: String): Boolean = el(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
    if (it.isBoolean) it.asBoolean else it.asString.trim().let { s -> s.equals("true", true) || (s.toDoubleOrNull() ?: 0.0) != 0.0 }
} ?: false
internal fun JsonObject.arr(k: String): List<JsonElement> = el(k)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()
internal fun JsonObject.objs(k: String): MutableList<JsonObject> = arr(k).filter { it.isJsonObject }.map { it.asJsonObject }.toMutableList()
internal fun JsonObject.obj(k: String): JsonObject = el(k)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
internal fun json(vararg pairs: Pair<String, Any?>): JsonObject = gson.toJsonTree(mapOf(*pairs)).asJsonObject

/** Money in mils (1/1000 BHD), rounded as the app rounds. */
internal fun mils(amount: Double): Long = Math.round(amount * 1000.0)
internal fun amt(mils: Long): Double = mils / 1000.0
internal fun fmt3(mils: Long): String = String.format(Locale.US, "%.3f", amt(mils))
internal fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
internal fun nowUtc(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

class StandInState(seed: JsonObject) {
    val apiKey: String = seed.str("api_key") ?: error("seed: api_key missing")
    val subdomain: String = seed.str("subdomain") ?: "demo"
    /** true: the price_rules list carries every field; false: only scalars (the app fetches each rule's detail). */
    var priceRulesFullList = seed.bool("price_rules_full_list")
    var updateVersion: String = seed.obj("update").str("version") ?: "1.0.0"
    val settings = seed.obj("settings")
    val subscription = seed.obj("subscription")
    val taxClasses = seed.objs("tax_classes")
    val locations = seed.objs("locations")
    val registers = seed.objs("registers")
    val denominations = seed.objs("denominations")
    val employees = seed.objs("employees")
    val categories = seed.objs("categories")
    val items = seed.objs("items")
    val customerGroups = seed.objs("customer_groups")
    val customers = seed.objs("customers")
    val giftcards = seed.objs("giftcards")
    val priceRules = seed.objs("price_rules")
    private val restaurant = seed.obj("restaurant")
    val merchantUuid: String = restaurant.str("merchant_uuid") ?: UUID.randomUUID().toString()
    val restaurantSettings = restaurant.obj("settings")
    val floors = restaurant.objs("floors")
    val tables = restaurant.objs("tables")
    val restaurantLocations = restaurant.objs("locations")
    val orderTypes = restaurant.objs("order_types")
    val deliveryProviders = restaurant.objs("delivery_providers")

    /** The seed's settings.is_restaurant; off also hides the merchant from the restaurant service. */
    var restaurantMode: Boolean
        get() = settings.bool("is_restaurant")
        set(on) = settings.addProperty("is_restaurant", if (on) 1 else 0)

    // ---- records a test may read ----
    val calls = mutableListOf<String>()
    val sales = linkedMapOf<Int, JsonObject>()
    val registerLogs = mutableListOf<RegisterLog>()
    val whatsappSends = mutableListOf<JsonObject>()
    val pagers = mutableListOf<JsonObject>()
    val pagerCalls = mutableListOf<JsonObject>()
    val menuOrders = linkedMapOf<String, JsonObject>()
    val pushTokens = linkedMapOf<String, JsonObject>()
    val heartbeats = mutableListOf<JsonObject>()
    val benefitPayments = linkedMapOf<String, BenefitPayment>()
    private var nextSaleId = 1001

    class RegisterLog(val id: Int, val registerId: Int, val employeeId: Int, val shiftStart: String, val openAmounts: Map<String, Long>) {
        val additions = linkedMapOf<String, Long>()
        val subtractions = linkedMapOf<String, Long>()
        var closedAt: String? = null
        var closing: Map<String, Long>? = null
        var notes: String? = null
    }

    class BenefitPayment(val reference: String, val amount: Long) {
        var status = "pending"
        val sockets = mutableListOf<WebSocket>()
        fun json() = json("reference" to reference, "status" to status, "amount" to amt(amount),
            "transaction_status" to when (status) { "paid" -> "1"; "pending" -> null; else -> "0" })
    }

    private fun List<JsonObject>.byId(key: String, id: Int?) = firstOrNull { id != null && it.int(key) == id }
    private fun MutableMap<String, Long>.add(k: String, v: Long) { this[k] = (this[k] ?: 0L) + v }
    fun location(id: Int?) = locations.byId("location_id", id) ?: fail(422, "location_id not found")
    fun register(id: Int?) = registers.byId("register_id", id) ?: fail(404, "register not found")
    fun employee(id: Int?) = employees.byId("id", id) ?: fail(422, "employee_id not found")
    fun customer(id: Int?) = customers.byId("person_id", id)

    // ---------------- catalog ----------------

    fun searchCustomers(search: String?): List<JsonObject> = customers
        .filter { c -> search.isNullOrBlank() || listOf("first_name", "full_name", "phone_number").any { c.str(it)?.contains(search.trim(), true) == true } }
        .map(::customerOut)

    fun searchItems(search: String?, locationId: Int?): List<JsonObject> {
        if (locationId != null) location(locationId)
        return items.filter { i -> search.isNullOrBlank() || listOf("name", "item_number", "product_id").any { i.str(it)?.contains(search.trim(), true) == true } }
    }

    private val detailKeys = listOf("item_ids", "item_kit_ids", "category_ids", "tag_ids", "manufacturer_ids", "location_ids",
        "excluded_tier_ids", "price_breaks", "customer_group_ids")

    fun priceRuleList(): List<JsonObject> =
        if (priceRulesFullList) priceRules else priceRules.map { r -> r.deepCopy().also { c -> detailKeys.forEach(c::remove) } }

    fun priceRule(id: Int?) = priceRules.byId("id", id) ?: fail(404, "price rule not found")

    // ---------------- customers ----------------

    fun customerOut(c: JsonObject): JsonObject = c.deepCopy().apply {
        addProperty("group_name", customerGroups.byId("id", int("group_id"))?.str("name"))
    }

    fun writeCustomer(b: JsonObject, existing: JsonObject?): Res {
        val first = b.str("first_name")?.trim()
        if (first.isNullOrEmpty()) fail(422, "first_name is required")
        val group = b.int("group_id")?.takeIf { it > 0 }
        if (group != null && customerGroups.byId("id", group) == null) fail(422, "group_id not found")
        val c = existing ?: JsonObject().apply {
            addProperty("person_id", (customers.maxOfOrNull { it.int("person_id") ?: 0 } ?: 0) + 1)
            addProperty("balance", 0.0); addProperty("points", 0)
            customers += this
        }
        c.addProperty("first_name", first)
        c.addProperty("full_name", b.str("full_name")?.takeIf { it.isNotBlank() } ?: first)
        c.addProperty("phone_number", b.str("phone_number"))
        c.addProperty("address_1", b.str("address_1"))
        c.addProperty("group_id", group)
        return Res(if (existing == null) 201 else 200, customerOut(c))
    }

    // ---------------- tax and sales ----------------

    private fun classPercent(id: Int?) =
        if (id == null || id == 0) 0.0 else taxClasses.filter { it.int("tax_class_id") == id }.sumOf { it.num("percent") ?: 0.0 }

    private fun ratesSum(o: JsonObject) = (1..5).sumOf { (o.num("default_tax_${it}_rate") ?: 0.0).coerceAtLeast(0.0) }

    /** Item class (when it overrides), then the location's class, its default rates, the settings' default rates. */
    private fun taxPercent(item: JsonObject, loc: JsonObject): Double = listOf(
        { if (item.bool("override_default_tax")) classPercent(item.int("tax_class_id")) else 0.0 },
        { classPercent(loc.int("tax_class_id")) }, { ratesSum(loc) }, { ratesSum(settings) },
    ).firstNotNullOfOrNull { f -> f().takeIf { it > 0.0 } } ?: 0.0

    /** (subtotal, tax) of one line in mils; inclusive or exclusive by the item's tax_included. */
    private fun lineTax(item: JsonObject, price: Double, qty: Int, loc: JsonObject): Pair<Long, Long> {
        val raw = mils(price) * qty
        val line = if (qty >= 0) raw.coerceAtLeast(0L) else raw
        val pct = if (settings.str("tax_id").isNullOrBlank()) 0.0 else taxPercent(item, loc)
        if (pct <= 0.0) return line to 0L
        if (!item.bool("tax_included")) return line to Math.round(line * pct / 100.0)
        val ex = Math.round(line / (1.0 + pct / 100.0))
        return ex to line - ex
    }

    private fun isCreditNote(t: String) = t.trim().equals("Credit Note", true) || t.trim() == "\u062d\u0633\u0627\u0628 \u0627\u0644\u0645\u062a\u062c\u0631"

    /** POST sales (suspended or not, sale_id updates a suspended one) and POST v1 sales (returns). */
    fun createSale(b: JsonObject, baseUrl: String, isReturn: Boolean): Res {
        if (isReturn && b.str("mode") != "return") fail(422, "mode must be return")
        val loc = location(b.int("location_id"))
        val registerId = b.int("register_id")
        if (registers.byId("register_id", registerId) == null) fail(422, "register_id not found")
        val employeeId = employee(b.int("employee_id")).int("id")
        val customerId = b.int("customer_id")?.takeIf { it > 0 }
        val customer = customerId?.let { customer(it) ?: fail(422, "customer_id not found") }
        val suspended = !isReturn && (b.int("suspended") ?: 0) != 0
        val saleId = b.int("sale_id")?.takeIf { it > 0 }
        if (saleId != null) {
            val old = sales[saleId] ?: fail(404, "sale_id not found")
            if (!old.bool("suspended")) fail(422, "sale is not suspended")
        }
        val lines = b.objs("cart_items")
        if (lines.isEmpty()) fail(422, "cart_items is required")
        var sub = 0L
        var tax = 0L
        val outLines = JsonArray()
        for (l in lines) {
            val itemId = l.int("item_id")
            val item = items.byId("item_id", itemId) ?: fail(422, "item_id $itemId not found")
            val qty = l.int("quantity") ?: fail(422, "quantity is required")
            if (isReturn && qty >= 0) fail(422, "return lines need a negative quantity")
            val variation = l.int("variation_id")?.takeIf { it > 0 }
            if (variation != null && item.objs("variations").byId("variation_id", variation) == null) fail(422, "variation_id $variation not found for item $itemId")
            val options = item.objs("modifiers").flatMap { it.objs("items") }.mapNotNull { it.int("id") }
            l.arr("modifier_item_ids").map { it.asInt }.firstOrNull { it !in options }?.let { fail(422, "modifier_item_id $it not found for item $itemId") }
            val (s, t) = lineTax(item, l.num("unit_price") ?: fail(422, "unit_price is required"), qty, loc)
            sub += s; tax += t
            outLines.add(l.deepCopy().apply {
                addProperty("name", item.str("name")); addProperty("subtotal", amt(s)); addProperty("tax", amt(t)); addProperty("total", amt(s + t))
            })
        }
        val total = sub + tax
        val payments = b.objs("payments").map { (it.str("payment_type")?.trim() ?: "") to mils(it.num("amount") ?: it.num("payment_amount") ?: 0.0) }
        if (!suspended) {
            if (payments.any { it.first.isEmpty() }) fail(422, "payment_type is required")
            val paid = payments.sumOf { it.second }
            if (paid != total) fail(422, "payments total (${fmt3(paid)}) does not match sale total (${fmt3(total)})")
            val credit = payments.filter { isCreditNote(it.first) }.sumOf { it.second }
            if (credit != 0L) {
                if (customer == null) fail(422, "a Credit Note payment needs a customer")
                val balance = mils(customer.num("balance") ?: 0.0) + credit
                val limit = customer.num("credit_limit")
                if (credit > 0 && limit != null && balance > mils(limit)) fail(422, "customer credit limit exceeded")
                customer.addProperty("balance", amt(balance))
            }
        }
        val id = saleId ?: nextSaleId++
        val sale = json(
            "sale_id" to id, "sale_time" to now(), "mode" to if (isReturn) "return" else "sale", "suspended" to if (suspended) 1 else 0,
            "location_id" to loc.int("location_id"), "register_id" to registerId, "employee_id" to employeeId, "customer_id" to customerId,
            "comments" to (b.str("comments") ?: b.str("comment")), "subtotal" to amt(sub), "tax" to amt(tax), "total" to amt(total),
            "payments" to payments.map { mapOf("payment_type" to it.first, "amount" to amt(it.second)) },
            "receipt_url" to "$baseUrl/receipts/$id",
            "register_log_id" to if (suspended) null else openLog(registerId ?: 0)?.id,
        ).apply { add("cart_items", outLines) }
        sales[id] = sale
        return Res(201, mapOf("sale_id" to id, "receipt_url" to sale.str("receipt_url")))
    }

    fun sale(id: Int?) = sales[id] ?: fail(404, "sale not found")

    fun deleteSale(id: Int?): Any {
        if (!sale(id).bool("suspended")) fail(422, "sale is not suspended")
        sales.remove(id)
        return mapOf("sale_id" to id, "deleted" to true)
    }

    fun sendWhatsApp(b: JsonObject): Any {
        val id = b.int("sale_id")
        val mobile = b.str("mobile")?.trim().orEmpty()
        fun no(code: Int, msg: String): Nothing = throw StandInError(code, mapOf("sale_id" to id, "mobile" to mobile, "sent" to false, "error" to msg))
        val sale = sales[id] ?: no(404, "sale_id not found")
        if (!Regex("\\+?\\d{8,15}").matches(mobile)) no(422, "invalid mobile number")
        val receipt = sale.str("receipt_url")
        val text = (settings.str("whatsapp_message") ?: "{receipt_url}").replace("{receipt_url}", receipt.orEmpty())
        whatsappSends += json("sale_id" to id, "mobile" to mobile, "receipt_url" to receipt, "message" to text, "sent_at" to now())
        return mapOf("sale_id" to id, "mobile" to mobile, "receipt_url" to receipt, "sent" to true)
    }

    // ---------------- registers ----------------

    fun trackTypes() = settings.arr("track_payment_types").mapNotNull { e -> e.asString.trim().takeIf { it.isNotEmpty() } }
    private fun isCash(t: String) = t.equals("cash", true) || t.equals("common_cash", true)

    /** A payment type under its tracked spelling ("cash" → "Cash" or "common_cash"). */
    private fun normType(t: String): String {
        val x = t.trim()
        val types = trackTypes()
        return types.firstOrNull { it.equals(x, true) } ?: types.firstOrNull { isCash(x) && isCash(it) } ?: x
    }

    private fun amounts(o: JsonObject, k: String): Map<String, Long> =
        o.obj(k).entrySet().fold(linkedMapOf<String, Long>()) { m, (t, v) -> m.apply { add(normType(t), mils(v.asDouble)) } }

    private fun Map<String, Long>.out() = mapValues { amt(it.value) }

    fun openLog(registerId: Int) = registerLogs.lastOrNull { it.registerId == registerId && it.closedAt == null }

    fun openRegister(b: JsonObject): Any {
        val rid = register(b.int("register_id")).int("register_id")!!
        val eid = employee(b.int("employee_id")).int("id")!!
        if (openLog(rid) != null) fail(409, "Register already open")
        registerLogs += RegisterLog(registerLogs.size + 1, rid, eid, now(), amounts(b, "opening_amounts"))
        return registerStatus(rid)
    }

    fun moveMoney(b: JsonObject, add: Boolean): Any {
        val rid = register(b.int("register_id")).int("register_id")!!
        employee(b.int("employee_id"))
        val log = openLog(rid) ?: fail(409, "Register is not open")
        val type = b.str("payment_type")?.takeIf { it.isNotBlank() } ?: fail(422, "payment_type is required")
        val amount = mils(b.num("amount") ?: fail(422, "amount is required"))
        if (amount <= 0) fail(422, "amount must be positive")
        (if (add) log.additions else log.subtractions).add(normType(type), amount)
        return registerStatus(rid)
    }

    fun closeRegister(b: JsonObject): Any {
        val rid = register(b.int("register_id")).int("register_id")!!
        employee(b.int("employee_id"))
        val log = openLog(rid) ?: fail(409, "Register is not open")
        log.closing = amounts(b, "closing_amounts")
        log.notes = b.str("notes")
        log.closedAt = now()
        return registerStatus(rid)
    }

    fun registerStatus(registerId: Int?): Map<String, Any?> {
        val rid = register(registerId).int("register_id")!!
        val types = trackTypes()
        val log = openLog(rid)
        val last = registerLogs.lastOrNull { it.registerId == rid && it.closedAt != null }
        val out = linkedMapOf<String, Any?>("register_id" to rid, "tracking_enabled" to types.isNotEmpty(), "open" to (log != null),
            "track_payment_types" to types, "previous_closings" to (last?.closing ?: emptyMap()).out(), "denominations" to denominations)
        if (log != null) {
            val sold = linkedMapOf<String, Long>()
            sales.values.filter { it.int("register_log_id") == log.id }.forEach { s ->
                s.objs("payments").forEach { p -> sold.add(normType(p.str("payment_type")!!), mils(p.num("amount")!!)) }
            }
            val keys = (types + log.openAmounts.keys + sold.keys + log.additions.keys + log.subtractions.keys).distinct()
            val expected = keys.associateWith { (log.openAmounts[it] ?: 0) + (sold[it] ?: 0) + (log.additions[it] ?: 0) - (log.subtractions[it] ?: 0) }
            out += mapOf("register_log_id" to log.id, "employee_id_open" to log.employeeId, "shift_start" to log.shiftStart,
                "open_amounts" to log.openAmounts.out(), "payment_sales" to sold.out(), "additions" to log.additions.out(),
                "subtractions" to log.subtractions.out(), "expected_closeout" to expected.out())
        }
        return out
    }

    // ---------------- BenefitPay (shared by the device socket and the backend's REST calls) ----------------

    fun benefitStart(reference: String?, amount: Double?): BenefitPayment {
        if (reference.isNullOrBlank()) fail(422, "reference is required")
        if (amount == null || amount <= 0.0) fail(422, "amount must be positive")
        return benefitPayments.getOrPut(reference) { BenefitPayment(reference, mils(amount)) }
    }

    fun benefitPayment(reference: String?) = benefitPayments[reference] ?: fail(404, "reference not found")

    /** The customer pays (or the payment fails): state changes and every socket waiting on it hears. */
    fun benefitFinish(reference: String?, paid: Boolean): BenefitPayment {
        val p = benefitPayment(reference)
        if (p.status != "pending") fail(409, "payment is already ${p.status}")
        p.status = if (paid) "paid" else "failed"
        p.sockets.forEach { it.send(transactionMessage(p)) }
        return p
    }

    fun benefitCancel(reference: String?): BenefitPayment =
        benefitPayment(reference).also { if (it.status == "pending") it.status = "cancelled" }

    fun transactionMessage(p: BenefitPayment, errorCode: String? = null, error: String? = null): String = gson.toJson(json(
        "action" to "transaction",
        "data" to mapOf("referenceNumber" to p.reference, "transactionStatus" to if (p.status == "paid") 1 else 0, "orderAmount" to fmt3(p.amount),
            "errorCode" to (errorCode ?: if (p.status == "paid") "000" else p.status.uppercase()),
            "errorDescription" to (error ?: when (p.status) { "paid" -> "Approved"; "failed" -> "Payment declined"; else -> "Payment ${p.status}" })),
    ))

    /** One frame from the device socket: {"action":"generateqr","data":{referenceNumber, merchantId, appId, transactionAmount, authorizationToken}}. */
    fun benefitSocketMessage(ws: WebSocket, text: String, checkoutUrl: (String) -> String) {
        val root = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
        if (root.str("action") != "generateqr") return
        val d = root.obj("data")
        val ref = d.str("referenceNumber").orEmpty()
        val amount = d.num("transactionAmount") ?: 0.0
        val problem = when {
            d.str("merchantId") != settings.str("benefitpay_merchant_id") || d.str("appId") != settings.str("benefitpay_app_id") ||
                d.str("authorizationToken") != settings.str("benefitpay_secret_key") -> "AUTH" to "Invalid merchant credentials"
            ref.isBlank() -> "REF" to "referenceNumber is required"
            amount <= 0.0 -> "AMOUNT" to "Invalid transaction amount"
            else -> null
        }
        if (problem != null) {
            ws.send(transactionMessage(BenefitPayment(ref, mils(amount)).apply { status = "failed" }, problem.first, problem.second))
            return
        }
        val p = benefitPayments.getOrPut(ref) { BenefitPayment(ref, mils(amount)) }
        p.sockets += ws
        ws.send(gson.toJson(json("action" to "qr", "data" to mapOf("qrData" to checkoutUrl(ref)))))
        if (p.status != "pending") ws.send(transactionMessage(p))
    }

    // ---------------- restaurant service ----------------

    fun tablesResponse(): Any = mapOf(
        "tables" to tables.map { t ->
            t.deepCopy().apply {
                addProperty("floor_name", floors.firstOrNull { it.str("uuid") == t.str("floor_uuid") }?.str("name"))
                addProperty("location_name", restaurantLocations.firstOrNull { it.str("uuid") == t.str("location_uuid") }?.str("name"))
            }
        },
        "floors" to floors.map { mapOf("uuid" to it.str("uuid"), "name" to it.str("name")) },
        "locations" to restaurantLocations,
    )

    fun floorsResponse(): Any =
        mapOf("floors" to floors.map { f -> f.deepCopy().apply { addProperty("tables_count", tables.count { it.str("floor_uuid") == f.str("uuid") }) } })

    private fun activePager(token: String?) = pagers.lastOrNull { it.str("client_token") == token && it.int("status") != 3 }

    fun createPager(b: JsonObject): Res {
        val token = b.str("client_token")?.trim()
        if (token.isNullOrEmpty()) failR(422, "The client token field is required.", "client_token")
        val number = b.str("number")?.trim().orEmpty()
        if (!Regex("\\d{4}").matches(number)) failR(422, "The number field must be 4 digits.", "number")
        if (pagers.any { it.str("number") == number && it.int("status") != 3 && it.str("client_token") != token }) {
            failR(422, "The number has already been taken.", "number")
        }
        val p = activePager(token) ?: JsonObject().also {
            it.addProperty("uuid", UUID.randomUUID().toString()); it.addProperty("client_token", token); pagers += it
        }
        p.addProperty("number", number); p.addProperty("status", 1); p.addProperty("call_count", 0)
        p.add("last_called_at", null); p.addProperty("acknowledged", false); p.add("acknowledged_at", null)
        p.addProperty("created_at", nowUtc())
        return Res(201, p)
    }

    /** Kitchen marks the order ready: the diner's pager rings (status 2, call_count + 1, not acknowledged). */
    fun ringPager(token: String?): JsonObject {
        val p = activePager(token) ?: failR(404, "Pager not found.")
        p.addProperty("status", 2); p.addProperty("call_count", (p.int("call_count") ?: 0) + 1)
        p.addProperty("last_called_at", nowUtc()); p.addProperty("acknowledged", false); p.add("acknowledged_at", null)
        pagerCalls += json("uuid" to p.str("uuid"), "number" to p.str("number"), "client_token" to token,
            "call_count" to p.int("call_count"), "called_at" to p.str("last_called_at"))
        return p
    }

    fun donePager(token: String?): JsonObject =
        (activePager(token) ?: failR(404, "Pager not found.")).apply { addProperty("status", 3) }

    /** The diner taps the ringing pager (by number or uuid). */
    fun ackPager(number: String?, uuid: String?): JsonObject {
        val p = pagers.lastOrNull { it.int("status") == 2 && (it.str("uuid") == uuid || (number != null && it.str("number") == number)) }
            ?: failR(404, "No ringing pager.")
        p.addProperty("acknowledged", true); p.addProperty("acknowledged_at", nowUtc())
        return p
    }

    /** A diner's phone places an order from the table's menu: lines [{item_id | name+price, quantity, detail}]. */
    fun placeMenuOrder(b: JsonObject): Res {
        val table = b.str("table_uuid")?.let { u -> tables.firstOrNull { it.str("uuid") == u } ?: failR(422, "The selected table is invalid.", "table_uuid") }
        val lines = b.objs("lines").map { l ->
            val item = l.int("item_id")?.let { id -> items.byId("item_id", id) ?: failR(422, "Unknown item $id.", "lines") }
            val qty = l.int("quantity") ?: 1
            if (qty <= 0) failR(422, "Quantities must be positive.", "lines")
            json("name" to (l.str("name") ?: item?.str("name") ?: failR(422, "Each line needs a name or item_id.", "lines")),
                "detail" to (l.str("detail") ?: ""), "price" to (l.num("price") ?: item?.num("unit_price") ?: 0.0), "quantity" to qty)
        }
        if (lines.isEmpty()) failR(422, "The lines field is required.", "lines")
        val subtotal = lines.sumOf { mils(it.num("price")!!) * it.int("quantity")!! }
        val delivery = mils(b.num("delivery") ?: 0.0)
        val uuid = UUID.randomUUID().toString()
        val order = json(
            "uuid" to uuid, "table_name" to table?.str("name"), "table_uuid" to table?.str("uuid"),
            "location_name" to (restaurantLocations.firstOrNull { it.str("uuid") == table?.str("location_uuid") } ?: restaurantLocations.firstOrNull())?.str("name"),
            "datetime" to now(), "order_status" to "pending", "payment_status" to (b.str("payment_status") ?: "unpaid"),
            "lines" to lines, "subtotal" to amt(subtotal), "delivery" to amt(delivery), "total" to amt(subtotal + delivery),
            "customer_name" to b.str("customer_name"), "customer_phone" to b.str("customer_phone"), "customer_street" to b.str("customer_street"),
            "customer_apartment" to b.str("customer_apartment"), "customer_time" to b.str("customer_time"),
            "payment" to (b.str("payment") ?: "cash"), "order_type" to (b.str("order_type") ?: if (table != null) "dine_in" else "takeaway"),
        )
        menuOrders[uuid] = order
        return Res(201, order)
    }

    fun menuOrder(uuid: String?) = menuOrders[uuid] ?: failR(404, "Order not found.")

    fun approveMenuOrder(uuid: String?): JsonObject {
        val o = menuOrder(uuid)
        if (o.str("order_status") != "pending") failR(422, "Only pending orders can be approved.", "order_status")
        o.addProperty("order_status", "approved")
        return o
    }

    fun upsertPushToken(b: JsonObject): Res {
        val token = b.str("token")?.trim()
        if (token.isNullOrEmpty()) failR(422, "The token field is required.", "token")
        if (b.str("platform").isNullOrBlank()) failR(422, "The platform field is required.", "platform")
        val isNew = token !in pushTokens
        pushTokens[token] = b.deepCopy().apply { addProperty("updated_at", nowUtc()) }
        return Res(if (isNew) 201 else 200, mapOf("token" to token, "registered" to true))
    }

    fun deletePushToken(b: JsonObject): Any {
        pushTokens.remove(b.str("token")?.trim()) ?: failR(404, "Token not found.")
        return mapOf("deleted" to true)
    }

    // ---------------- device portal (the bearer token is the store's API key) ----------------

    fun heartbeat(authorization: String?, body: String): Res {
        val token = authorization?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        if (token != apiKey) failR(401, "Unauthenticated.")
        val payload = runCatching { gson.fromJson(body, JsonElement::class.java) }.getOrNull()
        if (payload == null || !payload.isJsonObject) failR(422, "The heartbeat body must be a JSON object.", "body")
        if (payload.asJsonObject.str("device_name").isNullOrBlank()) failR(422, "The device name field is required.", "device_name")
        val first = heartbeats.none { it.str("token") == token }
        heartbeats += json("token" to token, "received_at" to nowUtc()).apply { add("body", payload) }
        return Res(if (first) 201 else 200, mapOf("status" to "ok", "received_at" to nowUtc()))
    }
}
