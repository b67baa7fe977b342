/*
 * Keeps sales in the local SQLite table local_sales and moves them to and from the server.
 * insertPendingSale stores a sale as PENDING, with tax totals and payments already adjusted to the
 * sale total. trySync later uploads the row, or hands returns to trySyncReturn; it retries once
 * when the server reports a different total, then marks the row SYNCED, FAILED or still PENDING.
 * refreshFromServer and lookupSale read a server sale back through parseSaleBody and
 * serverSaleValues and then update an existing row or insert a new one. The same row also carries
 * table, tab, pager and food state, and repairZeroedGroupSale rebuilds totals for fixed-price rule
 * sales whose product prices were stored as zero.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.ApiErrorBody
import com.alravo.swpos.network.CreateReturnSaleRequest
import com.alravo.swpos.network.CreateSaleRequest
import com.alravo.swpos.network.SaleCartItemDto
import com.alravo.swpos.network.SaleDto
import com.alravo.swpos.network.SaleLineDto
import com.alravo.swpos.network.SalePaymentDto
import com.alravo.swpos.network.V1SaleCartItemDto
import com.alravo.swpos.network.V1SalePaymentDto
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.network.VswGson
import com.alravo.swpos.network.WhatsAppSaleRequest
import com.alravo.swpos.network.WhatsAppSaleResponse
import com.alravo.swpos.pricing.PriceRuleStore
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.util.LineTaxResult
import com.alravo.swpos.util.Money
import com.alravo.swpos.util.TaxCalculator

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds no state besides the Gson instance; every method works on the database the caller passes
 * in.
 */
class LocalSalesRepository {
    /**
     * Used for the cart and payment JSON columns and for error bodies; server sale bodies are
     * parsed with VswGson instead.
     */
    private val gson = Gson()

    /**
     * Stores the cart as aggregate lines, with any discount line built by
     * SaleDiscountLines.fromCart from the configured discount item id, and takes subtotal and tax
     * from accountingTotals. Payments are mapped to API type names, rounded, and then forced to
     * add up to the computed total. Returns the new row id, or -1 when SQLiteDatabase.insert
     * fails.
     */
    fun insertPendingSale(
        db: SQLiteDatabase,
        locationId: Int,
        registerId: Int,
        employeeId: Int,
        customerId: Int?,
        cartItems: List<CartItem>,
        payments: List<Pair<String, Double>>,
        benefitPayReference: String? = null,
        benefitPayStatus: String? = null,
        fixedRuleId: Int? = null,
        returnReason: String? = null,
        isReturn: Boolean = false,
        tableName: String? = null,
        tableUuid: String? = null,
        tabId: String? = null,
        roundNo: Int = 1
    ): Long {
        // These same lines feed the totals and the cart_items_json column, so the stored JSON and
        // the stored totals describe the same cart.
        val aggregateLines = SaleDiscountLines.fromCart(cartItems, PriceRuleStore.discountItemId(db))
        val lineResult = accountingTotals(db, aggregateLines, locationId)
        val finalPayments = payments.map {
            SalePaymentDto(
                payment_type = PaymentTypeOptions.toApiType(it.first),
                amount = Money.roundForApi(it.second)
            )
        }
        // For example, payments worth 300 and 750 cents against a 1100-cent total become 300 and
        // 800: the larger payment takes the difference.
        val accountingPayments = paymentsMatchingTotal(finalPayments, lineResult.totalCents)

        // A non-positive customer id is stored as no customer.
        val validCustomerId = if (customerId != null && customerId > 0) customerId else null
        val values = ContentValues().apply {
            putNull("server_sale_id")
            put("location_id", locationId)
            put("register_id", registerId)
            put("employee_id", employeeId)
            if (validCustomerId != null) put("customer_id", validCustomerId)
            else putNull("customer_id")
            // Only subtotal and tax are stored; the sale total is always read as their sum, as
            // findOpenTab does.
            put("subtotal_cents", lineResult.subtotalCents)
            put("tax_cents", lineResult.taxCents)
            // Written as SaleCartItemDto JSON, which trySync and repairZeroedGroupSale read back
            // with the same list type.
            put("cart_items_json", gson.toJson(aggregateLines))
            put("payments_json", gson.toJson(accountingPayments))
            // A new row has no server id and starts PENDING, so getPendingSaleIds returns it for
            // upload.
            put("sync_status", "PENDING")
            putNull("sync_error")
            put("created_at", nowIso())
            // Ties the sale to the register's current shift when RegisterSessionStore reports one;
            // otherwise the column is NULL.
            val shiftKey = RegisterSessionStore.currentShiftKey(db, registerId)
            if (shiftKey != null) put("shift_key", shiftKey) else putNull("shift_key")
            if (fixedRuleId == null) putNull("fixed_rule_id") else put("fixed_rule_id", fixedRuleId)
            if (!benefitPayReference.isNullOrBlank()) put("benefitpay_reference", benefitPayReference) else putNull("benefitpay_reference")
            if (!benefitPayStatus.isNullOrBlank()) put("benefitpay_status", benefitPayStatus) else putNull("benefitpay_status")
            // The reason is trimmed and cut to 120 characters; a blank reason is stored as NULL.
            val cleanReturnReason = returnReason?.trim()?.take(120)
            if (!cleanReturnReason.isNullOrBlank()) put("return_reason", cleanReturnReason) else putNull("return_reason")
            put("is_return", if (isReturn) 1 else 0)
            val cleanTable = tableName?.trim()?.takeIf { it.isNotEmpty() }
            if (cleanTable != null) put("table_name", cleanTable) else putNull("table_name")
            val cleanTableKey = tableUuid?.trim()?.takeIf { it.isNotEmpty() }
            if (cleanTableKey != null) put("table_uuid", cleanTableKey) else putNull("table_uuid")
            // A tab id is kept only when the sale also has a table key, so a tab id passed without
            // a table is dropped.
            if (cleanTableKey != null && !tabId.isNullOrBlank()) put("tab_id", tabId) else putNull("tab_id")
            // A round number below 1 is stored as 1.
            put("round_no", roundNo.coerceAtLeast(1))
        }
        return db.insert("local_sales", null, values)
    }

    /** Records the pager assigned to a sale. */
    fun savePager(db: SQLiteDatabase, localId: Long, number: String, token: String) {
        val values = ContentValues().apply {
            put("pager_number", number)
            put("pager_token", token)
        }
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /**
     * Finds the open tab for a table: the newest non-return round at this table whose
     * food is not done, created since [sinceIso]. Returns null when there is none.
     */
    fun findOpenTab(db: SQLiteDatabase, tableUuid: String, sinceIso: String): OpenTab? {
        // Picks the newest non-return row at this table whose food is not done. created_at is
        // compared as text, which matches time order because nowIso always writes the fixed-width
        // yyyy-MM-ddTHH:mm:ss form; sinceIso must use the same form.
        val rawId = db.rawQuery(
            """
            SELECT id, tab_id
            FROM local_sales
            WHERE table_uuid = ? AND COALESCE(is_return, 0) = 0 AND food_done = 0 AND created_at >= ?
            ORDER BY id DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(tableUuid, sinceIso)
        ).use { c ->
            if (c.moveToFirst()) c.getLong(0) to (if (c.isNull(1)) null else c.getString(1)) else null
        } ?: return null

        val (id, tabId) = rawId
        // A sale with a tab_id groups its rounds by it; otherwise the tab is the sale itself.
        val hasTabId = !tabId.isNullOrBlank()
        // For an untabbed sale with id 42, the totals cover only row 42 and the tab id reported is
        // "sale-42".
        val where = if (hasTabId) "tab_id = ?" else "id = ?"
        val arg = if (hasTabId) tabId else id.toString()
        // This second query does not filter on food_done or sinceIso, so every non-return round
        // under the tab counts toward the round count, the highest round and the combined subtotal
        // plus tax.
        return db.rawQuery(
            """
            SELECT COUNT(*), COALESCE(MAX(round_no), 1),
                   COALESCE(SUM(subtotal_cents + COALESCE(tax_cents, 0)), 0)
            FROM local_sales
            WHERE $where AND COALESCE(is_return, 0) = 0
            """.trimIndent(),
            arrayOf(arg)
        ).use { c ->
            if (!c.moveToFirst()) return@use null
            // adoptSaleId is set only for an untabbed sale, so a caller can give that sale a real tab
            // id with adoptTab.
            OpenTab(
                tabId = if (!tabId.isNullOrBlank()) tabId else "sale-$id",
                adoptSaleId = if (hasTabId) null else id,
                rounds = c.getInt(0),
                lastRound = c.getInt(1),
                totalCents = c.getLong(2)
            )
        }
    }

    /** Assigns a tab id to a sale that has none yet. */
    fun adoptTab(db: SQLiteDatabase, saleId: Long, tabId: String) {
        val values = ContentValues().apply { put("tab_id", tabId) }
        // The tab_id IS NULL condition means an existing tab id is never overwritten, and a
        // repeated call changes nothing.
        db.update("local_sales", values, "id = ? AND tab_id IS NULL", arrayOf(saleId.toString()))
    }

    /** Marks a sale's food as ready. */
    fun markFoodReady(db: SQLiteDatabase, localId: Long) {
        // food_done is left unchanged, so findOpenTab can still find the sale.
        val values = ContentValues().apply { put("food_ready", 1) }
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /** Marks a sale's food as ready and done. */
    fun markFoodDone(db: SQLiteDatabase, localId: Long) {
        // Setting food_done takes the sale out of findOpenTab's search, closing its table tab.
        val values = ContentValues().apply {
            put("food_ready", 1)
            put("food_done", 1)
        }
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /**
     * Uploads one stored sale and returns true when it is synced. The stored lines are parsed and
     * their prices rounded, then converted by linesForServer into what the server receives.
     * Returns go to trySyncReturn. For normal sales, totals and payments are recomputed and
     * persisted, and then a CreateSaleRequest is posted; at most one retry follows when the server
     * names a different total.
     */
    suspend fun trySync(
        localId: Long,
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        v1SalesUrl: String
    ): Boolean {
        val row = loadRow(db, localId) ?: return false
        return try {
            // A row that is already synced with a positive server id returns true without sending
            // anything, so calling this again cannot post the same sale twice.
            if (row.syncStatus == "SYNCED" && (row.serverSaleId ?: 0) > 0) {
                return true
            }
            val type = object : TypeToken<List<SaleCartItemDto>>() {}.type
            val storedCartItems: List<SaleCartItemDto> = gson.fromJson(row.cartItemsJson, type) ?: emptyList()
            val cart = storedCartItems.map { it.copy(unit_price = Money.roundForApi(it.unit_price)) }
            // serverCart is only what gets sent; the totals below are computed from the local
            // lines, including any open discount line.
            val serverCart = linesForServer(db, cart, row.locationId)
            if (row.isReturn) {
                return trySyncReturn(localId, row, serverCart, api, apiKey, db, v1SalesUrl)
            }
            val paymentsType = object : TypeToken<List<SalePaymentDto>>() {}.type
            val storedPayments: List<SalePaymentDto> =
                gson.fromJson(row.paymentsJson, paymentsType) ?: emptyList()
            val cleanedPayments = storedPayments.map {
                SalePaymentDto(
                    payment_type = PaymentTypeOptions.toApiType(it.payment_type),
                    amount = Money.roundForApi(it.amount)
                )
            }
            // Totals are recomputed from the current tax data rather than taken from the stored
            // columns, and persisted before sending so the row matches the request.
            var lineResult = accountingTotals(db, cart, row.locationId)
            var payments = paymentsMatchingTotal(cleanedPayments, lineResult.totalCents)
            persistSaleTotals(db, localId, lineResult, payments)

            var attempt = 0
            // The first attempt may retry once; any failure on the second attempt ends in
            // markFailed.
            while (attempt < 2) {
                val request = CreateSaleRequest(
                    location_id = row.locationId,
                    register_id = row.registerId,
                    employee_id = row.employeeId,
                    customer_id = row.customerId?.takeIf { it > 0 },
                    cart_items = serverCart,
                    payments = payments,
                    comments = saleComments(localId, row)
                )
                val response = api.createSale(apiKey, request)
                if (!response.isSuccessful) {
                    val errorMsg = httpErrorMessage(response.code(), response.errorBody()?.string())
                    // The server's sale total is parsed from the error text with
                    // PAYMENT_TOTAL_MISMATCH; a message such as "payments total (10.00) does not
                    // match sale total (10.50)" yields 10.50, which is then converted to cents.
                    val expectedTotalCents = parseMismatchedSaleTotal(errorMsg)?.let(Money::toCents)
                    // A retry happens only on the first attempt, only when the server stated a
                    // total, and only when the current payments differ from that total.
                    if (
                        attempt == 0 &&
                        expectedTotalCents != null &&
                        payments.sumOf { Money.toCents(it.amount) } != expectedTotalCents
                    ) {
                        // The subtotal stays the same and the tax absorbs the gap, floored at
                        // zero; a 1000-cent subtotal with a server total of 1050 gives 50 cents of
                        // tax.
                        lineResult = LineTaxResult(
                            subtotalCents = lineResult.subtotalCents,
                            taxCents = (expectedTotalCents - lineResult.subtotalCents).coerceAtLeast(0L),
                            totalCents = expectedTotalCents
                        )
                        // Payments are readjusted to the server's total and stored before the
                        // retry, so the row keeps what was actually sent.
                        payments = paymentsMatchingTotal(payments, expectedTotalCents)
                        persistSaleTotals(db, localId, lineResult, payments)
                        AppErrorLog.app(
                            "Sale #$localId retrying sync: payment ${Money.roundForApi(Money.centsToAmount(expectedTotalCents))} to match server total"
                        )
                        attempt++
                        continue
                    }
                    // The request JSON is logged with the error to help find out why the server
                    // refused it.
                    AppErrorLog.app("Sale #$localId sync failed: $errorMsg", gson.toJson(request))
                    markFailed(db, localId, errorMsg)
                    return false
                }
                val body = response.body()
                val serverSaleId = body?.sale_id
                // A successful response without a sale id counts as a failure, because a SYNCED
                // row needs a server id.
                if (serverSaleId == null || serverSaleId == 0) {
                    val error = "Missing sale_id in response"
                    AppErrorLog.app("Sale #$localId sync failed: $error", gson.toJson(request))
                    markFailed(db, localId, error)
                    return false
                }
                // The customer refresh runs only after the row is marked synced, and it catches
                // its own failures, so it cannot change the result.
                markSynced(db, localId, serverSaleId, body?.receipt_url)
                refreshCustomerAfterCredit(api, apiKey, db, row.customerId, payments)
                return true
            }
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions that look like connection problems leave the row PENDING; all others,
            // including unreadable stored JSON, mark it FAILED. Both statuses are picked up again
            // by getPendingSaleIds.
            val errorMsg = e.message ?: e.javaClass.simpleName
            if (isLikelyNetworkError(e)) {
                markStillPending(db, localId, errorMsg)
            } else {
                markFailed(db, localId, errorMsg)
            }
            false
        }
    }

    /**
     * Returns both PENDING and FAILED rows, oldest first, so failed sales are retried along with
     * new ones.
     */
    fun getPendingSaleIds(db: SQLiteDatabase): List<Long> {
        return db.rawQuery(
            """
            SELECT id FROM local_sales
            WHERE sync_status IN (?, ?)
            ORDER BY id ASC
            """.trimIndent(),
            arrayOf("PENDING", "FAILED")
        ).use { cursor ->
            val ids = mutableListOf<Long>()
            val idCol = cursor.getColumnIndexOrThrow("id")
            while (cursor.moveToNext()) {
                ids += cursor.getLong(idCol)
            }
            ids
        }
    }

    fun getSale(db: SQLiteDatabase, localId: Long): LocalSaleRow? = loadRow(db, localId)

    /**
     * Selects non-return sales tied to a fixed rule whose subtotal and tax are both zero, and
     * repairs each one on its own. A failed query yields no ids, and sync status is never touched
     * here.
     */
    fun repairZeroedGroupSales(db: SQLiteDatabase) {
        val ids = runCatching {
            db.rawQuery(
                """
                SELECT id FROM local_sales
                WHERE IFNULL(subtotal_cents, 0) = 0
                  AND IFNULL(tax_cents, 0) = 0
                  AND fixed_rule_id IS NOT NULL
                  AND IFNULL(is_return, 0) = 0
                """.trimIndent(),
                null
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(cursor.getLong(0))
                }
            }
        }.getOrDefault(emptyList())
        ids.forEach { repairZeroedGroupSale(db, it) }
    }

    /**
     * Rebuilds prices, totals, discount line and, if needed, payments for one such sale. Returns
     * false and leaves the row as it was whenever a condition fails or a price or rule cannot be
     * found.
     */
    fun repairZeroedGroupSale(db: SQLiteDatabase, localId: Long): Boolean {
        val row = loadRow(db, localId) ?: return false
        val fixedRuleId = row.fixedRuleId ?: return false
        if (row.isReturn || row.subtotalCents != 0L || row.taxCents != 0L) return false

        val lineType = object : TypeToken<List<SaleCartItemDto>>() {}.type
        val storedLines: List<SaleCartItemDto> = runCatching {
            gson.fromJson<List<SaleCartItemDto>?>(row.cartItemsJson, lineType)
        }.getOrElse { return false } ?: emptyList()
        // Only lines with a positive quantity are kept; stored discount lines are dropped and
        // rebuilt further down.
        val productLines = storedLines.filter { it.quantity > 0 }
        if (productLines.isEmpty()) return false

        // Only a sale whose product prices were all zeroed is repaired.
        val allProductPricesZeroed = productLines.all { it.unit_price == 0.0 }
        if (!allProductPricesZeroed) return false

        val repairedLines = productLines.map { line ->
            val catalogPrice = catalogUnitPrice(db, line.item_id, line.variation_id) ?: return false
            if (catalogPrice <= 0.0) return false
            line.copy(unit_price = catalogPrice)
        }

        // Each share pairs a line's tax-inclusive total in cents with its tax percent;
        // fixedRuleTotalCents and GroupOfferReceipt both work from these pairs.
        val taxShares = repairedLines.map { line ->
            val result = TaxCalculator.calculateLine(
                db,
                line.item_id,
                line.unit_price,
                line.quantity,
                row.locationId
            )
            result.totalCents to result.percent
        }
        // The net total is unit cents times quantity; for example 250 cents × 2 plus 400 cents × 1
        // gives 900.
        val productNetTotal = repairedLines.sumOf { Money.toCents(it.unit_price) * it.quantity }
        val customTotal = fixedRuleTotalCents(db, fixedRuleId, taxShares) ?: return false
        // The netCents, taxCents and grandCents of this receipt become the stored subtotal, tax
        // and total below.
        val receipt = GroupOfferReceipt.fromGrand(productNetTotal, customTotal, taxShares)
        val productGross = taxShares.sumOf { it.first }
        // The discount is the products' gross total minus the rule total, floored at zero. A
        // 1200-cent gross against a 1000-cent rule total adds a 200-cent discount line; if the
        // rule total is higher than the gross, no discount line is added.
        val discountAmount = (productGross - customTotal).coerceAtLeast(0L)
        val finalLines = if (discountAmount == 0L) {
            repairedLines
        } else {
            // The discount line uses item id 0 and quantity -1 with a positive unit price.
            repairedLines + SaleCartItemDto(
                item_id = 0,
                quantity = -1,
                unit_price = Money.centsToAmount(discountAmount)
            )
        }

        val paymentsType = object : TypeToken<List<SalePaymentDto>>() {}.type
        val storedPayments: List<SalePaymentDto> = runCatching {
            gson.fromJson<List<SalePaymentDto>?>(row.paymentsJson, paymentsType)
        }.getOrNull() ?: emptyList()
        // Payments are rewritten only when they add up to zero. With no payments, a single Cash
        // payment for the rule total is made; otherwise the last payment takes what the earlier
        // ones leave, so [Card 0, Cash 0] with a 1000-cent total becomes [Card 0, Cash 1000].
        val finalPayments = if (storedPayments.sumOf { Money.toCents(it.amount) } == 0L) {
            if (storedPayments.isEmpty()) {
                listOf(SalePaymentDto(payment_type = "Cash", amount = Money.centsToAmount(customTotal)))
            } else {
                val earlier = storedPayments.dropLast(1).sumOf { Money.toCents(it.amount) }
                val lastPayment = storedPayments.last()
                storedPayments.dropLast(1) + lastPayment.copy(
                    amount = Money.centsToAmount((customTotal - earlier).coerceAtLeast(0L))
                )
            }
        } else {
            storedPayments
        }

        // Totals, payments and the rebuilt lines are written in one update; the row keeps its sync
        // status.
        persistSaleTotals(
            db,
            localId,
            LineTaxResult(
                subtotalCents = receipt.netCents,
                taxCents = receipt.taxCents,
                totalCents = receipt.grandCents
            ),
            finalPayments,
            finalLines
        )
        return true
    }

    /** Fetches the server copy of a sale and copies it onto the row, syncing it first if needed. */
    suspend fun refreshFromServer(
        localId: Long,
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        v1SalesUrl: String
    ): SaleRefreshResult {
        var row = loadRow(db, localId) ?: return SaleRefreshResult(false, "Sale not found")
        var uploadedNow = false
        if (row.syncStatus != "SYNCED" || (row.serverSaleId ?: 0) <= 0) {
            // Not synced yet — upload first, then read back.
            val ok = trySync(localId, api, apiKey, db, v1SalesUrl)
            row = loadRow(db, localId) ?: return SaleRefreshResult(false, "Sale not found")
            // When the upload fails, the error that trySync stored on the row is reported if there
            // is one.
            if (!ok || (row.serverSaleId ?: 0) <= 0) {
                return SaleRefreshResult(false, row.syncError?.takeIf { it.isNotBlank() } ?: "Sale is not synced")
            }
            // From here on, errors say that the upload itself succeeded.
            uploadedNow = true
        }
        val serverSaleId = row.serverSaleId ?: return SaleRefreshResult(false, "Sale is not synced")

        return try {
            val response = api.getSaleById(apiKey, serverSaleId)
            if (!response.isSuccessful) {
                val msg = refreshError(uploadedNow, httpErrorMessage(response.code(), response.errorBody()?.string()))
                AppErrorLog.app("Sale #$localId refresh failed: $msg")
                return SaleRefreshResult(false, msg)
            }
            val sale = parseSaleBody(response.body())
            // Bodies that parse but carry no recognised field are treated as empty.
            if (sale == null || !hasContent(sale)) {
                val msg = refreshError(uploadedNow, "Empty sale response")
                AppErrorLog.app("Sale #$localId refresh failed: $msg")
                return SaleRefreshResult(false, msg)
            }
            // Only the fields the server returned overwrite the row; sync status and server id
            // stay as they were.
            applyServerSale(db, localId, sale)
            SaleRefreshResult(true)
        } catch (e: Exception) {
            val msg = refreshError(uploadedNow, e.message.takeIf { !it.isNullOrBlank() } ?: e.javaClass.simpleName)
            AppErrorLog.app("Sale #$localId refresh failed", msg)
            SaleRefreshResult(false, msg)
        }
    }

    /**
     * Prefixes the message when this same call has just uploaded the sale, so the user knows the
     * upload went through.
     */
    private fun refreshError(uploadedNow: Boolean, error: String): String =
        if (uploadedNow) "Uploaded, but the sale could not be refreshed: $error" else error

    /**
     * Reads one row by local id. Optional columns go through the optional* helpers, so NULL or
     * missing columns come back as null and blank text comes back as null. isReturn is true only
     * when the stored value is exactly 1.
     */
    private fun loadRow(db: SQLiteDatabase, localId: Long): LocalSaleRow? {
        return db.rawQuery(
            """
            SELECT id, server_sale_id, location_id, register_id, employee_id, customer_id,
                   subtotal_cents, tax_cents, cart_items_json, payments_json, sync_status, sync_error, created_at,
                   benefitpay_reference, benefitpay_status, receipt_url, return_reason, is_return, fixed_rule_id,
                   table_name, table_uuid, pager_number, pager_token
            FROM local_sales
            WHERE id = ?
            """.trimIndent(),
            arrayOf(localId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            LocalSaleRow(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                serverSaleId = cursor.optionalInt("server_sale_id"),
                locationId = cursor.getInt(cursor.getColumnIndexOrThrow("location_id")),
                registerId = cursor.getInt(cursor.getColumnIndexOrThrow("register_id")),
                employeeId = cursor.getInt(cursor.getColumnIndexOrThrow("employee_id")),
                customerId = cursor.optionalInt("customer_id"),
                subtotalCents = cursor.getLong(cursor.getColumnIndexOrThrow("subtotal_cents")),
                taxCents = cursor.optionalLong("tax_cents") ?: 0L,
                cartItemsJson = cursor.getString(cursor.getColumnIndexOrThrow("cart_items_json")).orEmpty(),
                paymentsJson = cursor.getString(cursor.getColumnIndexOrThrow("payments_json")).orEmpty(),
                syncStatus = cursor.getString(cursor.getColumnIndexOrThrow("sync_status")).orEmpty(),
                syncError = cursor.getString(cursor.getColumnIndexOrThrow("sync_error")),
                createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at")).orEmpty(),
                benefitPayReference = cursor.optionalString("benefitpay_reference"),
                benefitPayStatus = cursor.optionalString("benefitpay_status"),
                receiptUrl = cursor.optionalString("receipt_url"),
                returnReason = cursor.optionalString("return_reason"),
                isReturn = cursor.optionalInt("is_return") == 1,
                fixedRuleId = cursor.optionalInt("fixed_rule_id"),
                tableName = cursor.optionalString("table_name"),
                tableUuid = cursor.optionalString("table_uuid"),
                pagerNumber = cursor.optionalString("pager_number"),
                pagerToken = cursor.optionalString("pager_token")
            )
        }
    }

    /**
     * Without an open discount line, the whole cart's tax result is returned as it is. With one,
     * the grand total still comes from the whole cart, but the tax is the amount
     * GroupOfferReceipt.taxInside finds inside that total given each product's tax-inclusive total
     * and rate, and the subtotal is whatever is left.
     */
    private fun accountingTotals(
        db: SQLiteDatabase,
        cartItems: List<SaleCartItemDto>,
        locationId: Int
    ): LineTaxResult {
        val full = TaxCalculator.calculateCart(db, taxCart(cartItems), locationId)
        if (cartItems.none(SaleDiscountLines::isOpenDiscount)) return full
        val withoutDiscount = cartItems.filterNot(SaleDiscountLines::isOpenDiscount)
        val shares = withoutDiscount.map {
            val result = TaxCalculator.calculateLine(db, it.item_id, it.unit_price, it.quantity, locationId)
            result.totalCents to result.percent
        }
        val taxOnProduct = GroupOfferReceipt.taxInside(full.totalCents, shares)
        return LineTaxResult(full.totalCents - taxOnProduct, taxOnProduct, full.totalCents)
    }

    /**
     * Gives callers the server form of a live cart, with prices rounded the same way trySync
     * rounds the stored lines.
     */
    fun cartLinesForServer(
        db: SQLiteDatabase,
        cartItems: List<CartItem>,
        locationId: Int
    ): List<SaleCartItemDto> {
        val aggregateLines = SaleDiscountLines
            .fromCart(cartItems, PriceRuleStore.discountItemId(db))
            .map { it.copy(unit_price = Money.roundForApi(it.unit_price)) }
        return linesForServer(db, aggregateLines, locationId)
    }

    /**
     * When a discount item id is configured (greater than zero), SaleDiscountLines.repair prepares
     * the lines. Otherwise open discount lines are removed and the products are scaled down so
     * their tax-inclusive total matches the full cart's total.
     */
    private fun linesForServer(
        db: SQLiteDatabase,
        cartItems: List<SaleCartItemDto>,
        locationId: Int
    ): List<SaleCartItemDto> {
        val discountItemId = PriceRuleStore.discountItemId(db)
        if (discountItemId > 0) return SaleDiscountLines.repair(cartItems, discountItemId)
        if (cartItems.none(SaleDiscountLines::isOpenDiscount)) return cartItems

        val products = cartItems.filterNot(SaleDiscountLines::isOpenDiscount)
        // The target is computed with the discount line still included, which is the total the
        // customer was charged.
        val target = TaxCalculator.calculateCart(db, taxCart(cartItems), locationId).totalCents
        return scaleProductsToTotal(db, products, locationId, target)
    }

    /**
     * Scales product prices proportionally and then corrects rounding on one line in at most eight
     * steps. It only lowers prices: it returns the lines unchanged when there are none, when their
     * total is not positive, or when the target is not below it.
     */
    private fun scaleProductsToTotal(
        db: SQLiteDatabase,
        products: List<SaleCartItemDto>,
        locationId: Int,
        grandCents: Long
    ): List<SaleCartItemDto> {
        if (products.isEmpty()) return products
        val current = TaxCalculator.calculateCart(db, taxCart(products), locationId).totalCents
        if (current <= 0L || grandCents >= current) return products

        val working = products.map { line ->
            val lineTotal = Money.toCents(line.unit_price) * line.quantity
            // Integer division truncates. Lines worth 600 and 400 cents with a current total of
            // 1000 and a target of 900 become 540 and 360; the per-unit price is the scaled total
            // divided by quantity, and a zero-quantity line keeps its price.
            val scaledTotal = lineTotal * grandCents / current
            val unit = if (line.quantity == 0) line.unit_price else
                Money.centsToAmount(scaledTotal / line.quantity.toLong())
            line.copy(unit_price = unit)
        }.toMutableList()

        // The last quantity-1 line is chosen because one cent on its unit price moves the total
        // most directly; without such a line, the last line is used.
        val adjustableIndex = working.indexOfLast { it.quantity == 1 }.takeIf { it >= 0 }
            ?: working.lastIndex
        for (step in 0 until 8) {
            // Each step measures the remaining gap between the target and the whole cart's
            // tax-inclusive total.
            val difference = grandCents - TaxCalculator.calculateCart(db, taxCart(working), locationId).totalCents
            if (difference == 0L) break
            val line = working[adjustableIndex]
            val beforeCents = TaxCalculator.calculateLine(
                db, line.item_id, line.unit_price, line.quantity, locationId
            ).totalCents
            // Sensitivity is how much the line's tax-inclusive total changes when its unit price
            // goes up by one cent. A gap of 3 with a sensitivity of 1 moves the price by 3 cents;
            // a gap of 1 with a sensitivity of 2 gives a delta of 0 and stops the loop.
            val sensitivity = TaxCalculator.calculateLine(
                db,
                line.item_id,
                Money.centsToAmount(Money.toCents(line.unit_price) + 1L),
                line.quantity,
                locationId
            ).totalCents - beforeCents
            val delta = if (sensitivity != 0L) difference / sensitivity else difference
            if (delta == 0L) break
            // The delta is divided by quantity with truncation, so a delta of 2 on a quantity-3
            // line changes the price by 0 cents.
            val lineQuantity = line.quantity.toLong().coerceAtLeast(1L)
            val adjustedCents = Money.toCents(line.unit_price) + delta / lineQuantity
            // The adjusted unit price never goes below zero.
            working[adjustableIndex] = line.copy(unit_price = Money.centsToAmount(adjustedCents.coerceAtLeast(0L)))
        }
        return working
    }

    /**
     * Writes subtotal, tax and payments; the total itself is not stored, so subtotal plus tax is
     * what the row reports later.
     */
    private fun persistSaleTotals(
        db: SQLiteDatabase,
        localId: Long,
        lineResult: LineTaxResult,
        payments: List<SalePaymentDto>,
        cartItems: List<SaleCartItemDto>? = null
    ) {
        val values = ContentValues().apply {
            put("subtotal_cents", lineResult.subtotalCents)
            put("tax_cents", lineResult.taxCents)
            put("payments_json", gson.toJson(payments))
            // Cart lines are rewritten only when given.
            cartItems?.let { put("cart_items_json", gson.toJson(it)) }
        }
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /**
     * Returns the rule's total in cents only when the rule exists, has type fixed_amount and has a
     * positive fixed_total; a missing rule or a failed query gives null. A NULL includes-tax flag
     * counts as tax included.
     */
    private fun fixedRuleTotalCents(
        db: SQLiteDatabase,
        ruleId: Int?,
        shares: List<Pair<Long, Double>>
    ): Long? {
        if (ruleId == null) return null
        val rule = try {
            db.rawQuery(
                """
                SELECT type, fixed_total, fixed_total_includes_tax
                FROM price_rules
                WHERE id = ?
                """.trimIndent(),
                arrayOf(ruleId.toString())
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                Triple(
                    cursor.getString(0).orEmpty(),
                    if (cursor.isNull(1)) 0.0 else cursor.getDouble(1),
                    cursor.isNull(2) || cursor.getInt(2) != 0
                )
            }
        } catch (e: Exception) {
            null
        } ?: return null
        if (!rule.first.equals("fixed_amount", ignoreCase = true) || rule.second <= 0.0) return null

        // When the entered total already includes tax, it is returned as it is.
        val entered = Money.toCents(rule.second)
        if (rule.third) return entered

        // A total entered without tax gets the products' tax added on top.
        return entered + GroupOfferReceipt.taxOnNet(entered, shares)
    }

    /**
     * Uses the variation's price when there is a positive one, and otherwise the item's price.
     * Returns null when no row has a price or a query throws; the item price is returned even when
     * it is not positive, and the caller checks that.
     */
    private fun catalogUnitPrice(db: SQLiteDatabase, itemId: Int, variationId: Int?): Double? {
        if (variationId != null && variationId > 0) {
            val variationPrice = try {
                db.rawQuery(
                    """
                    SELECT unit_price FROM item_variations
                    WHERE variation_id = ?
                    """.trimIndent(),
                    arrayOf(variationId.toString())
                ).use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getDouble(0) else null
                }
            } catch (e: Exception) {
                null
            }
            if (variationPrice != null && variationPrice > 0.0) return variationPrice
        }
        return try {
            db.rawQuery(
                """
                SELECT unit_price FROM items
                WHERE item_id = ?
                """.trimIndent(),
                arrayOf(itemId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getDouble(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Turns server lines into CartItem for TaxCalculator, leaving name and category empty.
     */
    private fun taxCart(cartItems: List<SaleCartItemDto>): List<CartItem> =
        cartItems.map {
            CartItem(
                itemId = it.item_id,
                name = "",
                itemNumber = "",
                unitPrice = it.unit_price,
                quantity = it.quantity,
                variationId = it.variation_id,
                modifierItemIds = it.modifier_item_ids.orEmpty()
            )
        }

    /**
     * Checks a return before any network call: it needs a v1 URL, no positive quantities, no
     * negative unit prices, at least one negative line, a negative total, and payments equal to
     * that total. Any failed check marks the row FAILED with a fixed message.
     */
    private suspend fun trySyncReturn(
        localId: Long,
        row: LocalSaleRow,
        cartItems: List<SaleCartItemDto>,
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        v1SalesUrl: String
    ): Boolean {
        return try {
            if (v1SalesUrl.isBlank()) {
                markFailed(db, localId, "Return could not be sent")
                return false
            }
            if (cartItems.any { it.quantity > 0 }) {
                markFailed(db, localId, "Return lines must stay below zero")
                return false
            }
            if (cartItems.any { it.unit_price < 0.0 }) {
                markFailed(db, localId, "Return lines must stay below zero")
                return false
            }
            // Zero-quantity lines are dropped from what is sent.
            val returnItems = cartItems
                .filter { it.quantity < 0 }
                .map {
                    V1SaleCartItemDto(
                        item_id = it.item_id,
                        quantity = it.quantity,
                        unit_price = Money.roundForApi(it.unit_price),
                        variation_id = it.variation_id?.takeIf { id -> id > 0 }
                    )
                }
            if (returnItems.isEmpty()) {
                markFailed(db, localId, "Return lines must stay below zero")
                return false
            }

            val paymentsType = object : TypeToken<List<SalePaymentDto>>() {}.type
            val storedPayments: List<SalePaymentDto> =
                gson.fromJson(row.paymentsJson, paymentsType) ?: emptyList()
            val cleanedPayments = storedPayments.map {
                SalePaymentDto(
                    payment_type = PaymentTypeOptions.toApiType(it.payment_type),
                    amount = Money.roundForApi(it.amount)
                )
            }
            // Returns take the tax result of the whole cart directly rather than through
            // accountingTotals.
            val lineResult = TaxCalculator.calculateCart(db, taxCart(cartItems), row.locationId)
            // The refund total is negative here, so the payments are pushed to a negative sum; a
            // single payment simply becomes the full refund amount.
            val payments = paymentsMatchingTotal(cleanedPayments, lineResult.totalCents)
            if (lineResult.totalCents >= 0L) {
                markFailed(db, localId, "Return payment does not match the refund total")
                return false
            }
            // Checked again after adjustment, because paymentsMatchingTotal collapses the payments
            // to one when earlier ones already reach the total.
            val paidCents = payments.sumOf { Money.toCents(it.amount) }
            if (paidCents != lineResult.totalCents) {
                markFailed(db, localId, "Return payment does not match the refund total")
                return false
            }
            // Unlike the sale path, the cart lines are saved as well, so the row stores the lines
            // that were sent.
            persistSaleTotals(db, localId, lineResult, payments, cartItems)

            val reason = row.returnReason?.trim().orEmpty()
            // A non-blank return reason turns on show_comment_on_receipt and is added to the
            // comment through returnComment.
            val request = CreateReturnSaleRequest(
                location_id = row.locationId,
                register_id = row.registerId,
                employee_id = row.employeeId,
                customer_id = row.customerId?.takeIf { it > 0 },
                comment = returnComment(localId, row),
                show_comment_on_receipt = reason.isNotEmpty(),
                cart_items = returnItems,
                payments = payments.map {
                    V1SalePaymentDto(
                        payment_type = it.payment_type,
                        payment_amount = Money.roundForApi(it.amount)
                    )
                }
            )

            // Returns go to the caller-supplied v1 sales URL rather than the default endpoint used
            // for sales.
            val response = api.createReturnSale(v1SalesUrl, apiKey, request)
            if (!response.isSuccessful) {
                val error = httpErrorMessage(response.code(), response.errorBody()?.string())
                AppErrorLog.app("Return #$localId sync failed: $error", gson.toJson(request))
                markFailed(db, localId, error)
                return false
            }

            val body = response.body()
            val serverSaleId = body?.sale_id
            // A missing or non-positive sale id counts as a failure here.
            if (serverSaleId == null || serverSaleId <= 0) {
                val error = "Missing sale_id in response"
                AppErrorLog.app("Return #$localId sync failed: $error", gson.toJson(request))
                markFailed(db, localId, error)
                return false
            }

            markSynced(db, localId, serverSaleId, body?.receipt_url)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val errorMsg = e.message ?: e.javaClass.simpleName
            if (isLikelyNetworkError(e)) {
                markStillPending(db, localId, errorMsg)
            } else {
                markFailed(db, localId, errorMsg)
            }
            false
        }
    }

    /** If the sale paid store credit, refresh cached balance from the server. */
    private suspend fun refreshCustomerAfterCredit(
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        customerId: Int?,
        payments: List<SalePaymentDto>
    ) {
        val cid = customerId?.takeIf { it > 0 } ?: return
        if (payments.none { PaymentTypeOptions.isCreditNote(it.payment_type) }) return
        // Any failure is swallowed so the sale stays synced; the returns inside this inline lambda
        // leave the whole function.
        runCatching {
            val response = api.getCustomer(apiKey, cid)
            val customer = response.body() ?: return
            // The local customer row is updated only when the response succeeded and carries a
            // positive person_id; a NULL balance is stored as 0.
            if (!response.isSuccessful || customer.person_id <= 0) return
            val values = ContentValues().apply {
                put("balance", customer.balance ?: 0.0)
                if (customer.credit_limit == null) putNull("credit_limit") else put("credit_limit", customer.credit_limit)
            }
            db.update("customers", values, "person_id = ?", arrayOf(cid.toString()))
        }
    }

    /**
     * Adjusts the payments so their sum equals the sale total; the last payment
     * absorbs any difference.
     */
    private fun paymentsMatchingTotal(
        payments: List<SalePaymentDto>,
        totalCents: Long
    ): List<SalePaymentDto> {
        val targetTotal = Money.roundForApi(Money.centsToAmount(totalCents))
        // With no payments, a single Cash payment covers the whole total.
        if (payments.isEmpty()) {
            return listOf(SalePaymentDto("Cash", targetTotal))
        }
        // Sorting by amount puts the largest payment last so that it absorbs the difference; the
        // returned order may differ from the input.
        val sorted = payments.sortedBy { it.amount }
        val paidCents = sorted.sumOf { Money.toCents(it.amount) }
        // When the sum already matches, the amounts are only rounded.
        if (paidCents == totalCents) return sorted.map { it.copy(amount = Money.roundForApi(it.amount)) }
        if (sorted.size == 1) {
            return listOf(sorted.first().copy(amount = targetTotal))
        }
        // With [Card 500, Cash 700] and a 1000-cent total, Cash becomes 500.
        val paidBeforeLast = sorted.dropLast(1).sumOf { Money.toCents(it.amount) }
        val lastCents = totalCents - paidBeforeLast
        // If the earlier payments already reach or pass the total, only the smallest payment's
        // type is kept, carrying the whole total: [Card 500, Cash 700] against 400 becomes [Card
        // 400].
        if (lastCents <= 0) {
            return listOf(sorted.first().copy(amount = targetTotal))
        }
        return sorted.dropLast(1).map { it.copy(amount = Money.roundForApi(it.amount)) } +
            sorted.last().copy(amount = Money.roundForApi(Money.centsToAmount(lastCents)))
    }

    /**
     * Clears any earlier error; the receipt URL is written only when a non-blank one is given, so
     * an existing URL is not erased.
     */
    private fun markSynced(db: SQLiteDatabase, localId: Long, serverSaleId: Int, receiptUrl: String? = null) {
        val values = ContentValues().apply {
            put("sync_status", "SYNCED")
            put("server_sale_id", serverSaleId)
            putNull("sync_error")
            if (!receiptUrl.isNullOrBlank()) put("receipt_url", receiptUrl)
        }
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /**
     * A blank URL is ignored so it cannot overwrite a stored one.
     */
    fun saveReceiptUrl(db: SQLiteDatabase, localId: Long, receiptUrl: String) {
        if (receiptUrl.isBlank()) return
        val values = ContentValues().apply { put("receipt_url", receiptUrl) }
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /**
     * Needs a positive server sale id. A failed response body is parsed as the same response type,
     * so the server's receipt URL and error text are still used, and any receipt URL returned is
     * saved even when sending fails.
     */
    suspend fun sendWhatsApp(
        db: SQLiteDatabase,
        localId: Long,
        api: VswApi,
        apiKey: String,
        mobile: String
    ): WhatsAppSendResult {
        val row = loadRow(db, localId) ?: return WhatsAppSendResult(sent = false, error = "Sale not found")
        val serverSaleId = row.serverSaleId
        if (serverSaleId == null || serverSaleId <= 0) {
            return WhatsAppSendResult(false, row.receiptUrl, error = "Sale is not synced")
        }
        return try {
            val request = WhatsAppSaleRequest(sale_id = serverSaleId, mobile = mobile)
            val response = api.sendSaleWhatsApp(apiKey, request)
            val errorBody = if (!response.isSuccessful) response.errorBody()?.string() else null
            val body = if (response.isSuccessful) response.body() else parseWhatsAppError(errorBody)
            val receiptUrl = body?.receipt_url?.takeIf { it.isNotBlank() }
            if (receiptUrl != null) saveReceiptUrl(db, localId, receiptUrl)
            if (body?.sent == true) {
                WhatsAppSendResult(
                    sent = true,
                    receiptUrl = receiptUrl ?: row.receiptUrl,
                    mobile = body.mobile ?: mobile
                )
            } else {
                WhatsAppSendResult(
                    sent = false,
                    receiptUrl = receiptUrl ?: row.receiptUrl,
                    mobile = body?.mobile ?: mobile,
                    error = body?.error?.takeIf { it.isNotBlank() } ?: httpErrorMessage(response.code(), errorBody)
                )
            }
        } catch (e: Exception) {
            WhatsAppSendResult(
                sent = false,
                receiptUrl = row.receiptUrl,
                mobile = mobile,
                error = e.message.takeIf { !it.isNullOrBlank() } ?: e.javaClass.simpleName
            )
        }
    }

    private fun parseWhatsAppError(errorBody: String?): WhatsAppSaleResponse? =
        runCatching { gson.fromJson(errorBody, WhatsAppSaleResponse::class.java) }.getOrNull()

    /**
     * Failed rows are still returned by getPendingSaleIds, so they are retried; the error text
     * stays on the row until markSynced clears it.
     */
    private fun markFailed(db: SQLiteDatabase, localId: Long, error: String) {
        val values = ContentValues().apply {
            put("sync_status", "FAILED")
            put("sync_error", error)
        }
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /**
     * Used for connection problems: the row stays queued and the error text is kept for display.
     */
    private fun markStillPending(db: SQLiteDatabase, localId: Long, error: String) {
        val values = ContentValues().apply {
            put("sync_status", "PENDING")
            put("sync_error", error)
        }
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /**
     * Walks the whole cause chain, so a network exception wrapped in another exception still
     * counts. Any IOException matches, and class-name checks also catch matching types that are
     * not IOException subclasses.
     */
    private fun isLikelyNetworkError(error: Throwable?): Boolean {
        var t = error
        while (t != null) {
            if (t is IOException || t is SocketTimeoutException || t is UnknownHostException || t is ConnectException) {
                return true
            }
            val name = t.javaClass.name
            if (name.contains("UnknownHost", ignoreCase = true) ||
                name.contains("ConnectException", ignoreCase = true) ||
                name.contains("SocketTimeout", ignoreCase = true) ||
                name.contains("SSLHandshake", ignoreCase = true)
            ) {
                return true
            }
            t = t.cause
        }
        return false
    }

    /**
     * Group 2 is the sale total; a value that does not parse gives null, and no retry happens.
     */
    private fun parseMismatchedSaleTotal(error: String): Double? =
        PAYMENT_TOTAL_MISMATCH.find(error)?.groupValues?.get(2)?.toDoubleOrNull()

    /**
     * Uses the error field of a JSON error body when it has one, and otherwise falls back to "HTTP
     * " plus the status code.
     */
    private fun httpErrorMessage(code: Int, errorBody: String?): String {
        val parsed = runCatching { gson.fromJson(errorBody, ApiErrorBody::class.java)?.error }.getOrNull()
        return if (!parsed.isNullOrBlank()) parsed else "HTTP $code"
    }

    /**
     * With a reason "damaged" and local id 12, this reads "Sales from SWPOS #12 | Return reason:
     * damaged".
     */
    private fun returnComment(localId: Long, row: LocalSaleRow): String {
        val reason = row.returnReason?.trim().orEmpty()
        return if (reason.isEmpty()) {
            saleComments(localId, row)
        } else {
            "${saleComments(localId, row)} | Return reason: $reason"
        }
    }

    /**
     * The BenefitPay status is added only when a reference is present, for example "Sales from
     * SWPOS #12 | BenefitPay ABC status:OK".
     */
    private fun saleComments(localId: Long, row: LocalSaleRow): String = buildString {
        append("Sales from SWPOS #$localId")
        if (!row.benefitPayReference.isNullOrBlank()) {
            append(" | BenefitPay ${row.benefitPayReference}")
            if (!row.benefitPayStatus.isNullOrBlank()) append(" status:${row.benefitPayStatus}")
        }
    }

    private fun android.database.Cursor.optionalString(column: String): String? {
        // getColumnIndex returns -1 for a column that is not in the cursor, which is read as null
        // rather than throwing.
        val idx = getColumnIndex(column)
        if (idx < 0 || isNull(idx)) return null
        return getString(idx)?.takeIf { it.isNotBlank() }
    }

    private fun android.database.Cursor.optionalInt(column: String): Int? {
        val idx = getColumnIndex(column)
        if (idx < 0 || isNull(idx)) return null
        return getInt(idx)
    }

    private fun android.database.Cursor.optionalLong(column: String): Long? {
        val idx = getColumnIndex(column)
        if (idx < 0 || isNull(idx)) return null
        return getLong(idx)
    }

    /** Reads a sale body — array-wrapped, {"sale": …}, or bare. */
    private fun parseSaleBody(body: JsonElement?): SaleDto? {
        if (body == null || body.isJsonNull) return null
        val json = when {
            // An empty array gives null; only the first element of an array is read.
            body.isJsonArray -> if (body.asJsonArray.size() > 0) body.asJsonArray[0] else return null
            body.isJsonObject -> {
                val obj = body.asJsonObject
                if (obj.has("sale") && obj.get("sale").isJsonObject) obj.getAsJsonObject("sale") else obj
            }
            else -> return null
        }
        // A parse failure is logged and returns null, which callers treat like an empty response.
        return runCatching { VswGson.instance.fromJson(json, SaleDto::class.java) }
            .onFailure { AppErrorLog.app("Sale response parse failed", it.message ?: it.javaClass.simpleName) }
            .getOrNull()
    }

    /**
     * Resolves an entered sale id to a local row, importing the sale from the server
     * when no local row matches.
     */
    suspend fun lookupSale(
        db: SQLiteDatabase,
        enteredId: Long,
        api: VswApi?,
        apiKey: String?
    ): SaleLookupResult {
        // Ids of zero or below are rejected without any lookup.
        if (enteredId <= 0L) return SaleLookupResult(notFound = true)
        // A local match is returned without using the network.
        findStoredSaleId(db, enteredId)?.let { return SaleLookupResult(it) }

        // An id larger than Int.MAX_VALUE cannot be a server sale id and counts as not found.
        val serverSaleId = enteredId.takeIf { it <= Int.MAX_VALUE }?.toInt()
            ?: return SaleLookupResult(notFound = true)

        // Without an API client or key, the caller is told the lookup is offline rather than that
        // the sale does not exist.
        if (api == null || apiKey.isNullOrBlank()) {
            return SaleLookupResult(missingApi = true)
        }

        return try {
            val response = api.getSaleById(apiKey, serverSaleId)
            if (!response.isSuccessful) {
                if (response.code() == 404) {
                    SaleLookupResult(notFound = true)
                } else {
                    val msg = httpErrorMessage(response.code(), response.errorBody()?.string())
                    AppErrorLog.app("Sale lookup $enteredId failed: $msg")
                    SaleLookupResult(error = msg)
                }
            } else {
                val sale = parseSaleBody(response.body())
                if (sale == null || !hasContent(sale)) {
                    SaleLookupResult(notFound = true)
                } else {
                    // The server's own sale id is preferred, and the requested id is used when the
                    // body lacks one.
                    val importServerId = (positiveInt(sale.sale_id) ?: serverSaleId)
                    // A row already holding this server id is reused so the same sale is not
                    // imported twice; an insert returning -1 becomes the "Could not save sale"
                    // error.
                    findByServerSaleId(db, importServerId)?.let {
                        SaleLookupResult(it)
                    } ?: insertImportedSale(db, sale, importServerId).takeIf { it > 0 }?.let {
                        SaleLookupResult(it)
                    } ?: SaleLookupResult(error = "Could not save sale")
                }
            }
        } catch (e: Exception) {
            val msg = e.message.takeIf { !it.isNullOrBlank() } ?: e.javaClass.simpleName
            AppErrorLog.app("Sale lookup $enteredId failed", msg)
            SaleLookupResult(error = msg)
        }
    }

    /** Local row whose id — or server sale id — matches; a local id wins on collision. */
    private fun findStoredSaleId(db: SQLiteDatabase, enteredId: Long): Long? =
        db.rawQuery(
            """
            SELECT id FROM local_sales
            WHERE id = ? OR server_sale_id = ?
            ORDER BY CASE WHEN id = ? THEN 0 ELSE 1 END
            LIMIT 1
            """.trimIndent(),
            arrayOf(enteredId.toString(), enteredId.toString(), enteredId.toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

    private fun findByServerSaleId(db: SQLiteDatabase, serverSaleId: Int): Long? =
        db.rawQuery(
            """
            SELECT id FROM local_sales
            WHERE server_sale_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(serverSaleId.toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

    /**
     * Imported rows are stored as SYNCED, with fallbacks for created_at, totals and JSON so that
     * loadRow finds every column it reads with getString or getLong.
     */
    private fun insertImportedSale(db: SQLiteDatabase, sale: SaleDto, serverSaleId: Int): Long {
        val values = serverSaleValues(sale).apply {
            put("server_sale_id", serverSaleId)
            put("sync_status", "SYNCED")
            if (!containsKey("created_at")) put("created_at", nowIso())
            if (!containsKey(COL_SUBTOTAL)) put(COL_SUBTOTAL, 0L)
            if (!containsKey(COL_TAX)) put(COL_TAX, 0L)
            if (!containsKey("cart_items_json")) put("cart_items_json", "[]")
            if (!containsKey("payments_json")) put("payments_json", "[]")
        }
        return db.insert("local_sales", null, values)
    }

    /**
     * Copies the parsed server sale onto an existing row, writing only the columns the
     * server actually returned — a null field leaves the stored value untouched.
     */
    private fun applyServerSale(db: SQLiteDatabase, localId: Long, sale: SaleDto) {
        // SQLiteDatabase.update does not accept empty values, so a sale with nothing to apply is
        // skipped.
        val values = serverSaleValues(sale)
        if (values.size() == 0) return
        db.update("local_sales", values, "id = ?", arrayOf(localId.toString()))
    }

    /**
     * Builds the column values a parsed server sale contributes; absent (null) data is
     * left out entirely. Callers set the surrounding sync status and any fallbacks.
     */
    private fun serverSaleValues(sale: SaleDto): ContentValues {
        val lines = sale.cart_items?.mapNotNull { line -> line.toCartItem() }
        // The subtotal comes from the amount field first, then the rounded cents field, and last
        // from the sum of the lines' unit cents times quantity.
        val subtotalCents = when {
            sale.subtotal != null -> Money.toCents(sale.subtotal)
            sale.subtotal_cents != null -> Math.round(sale.subtotal_cents)
            lines != null && lines.isNotEmpty() -> lines.sumOf { Money.toCents(it.unit_price) * it.quantity }
            else -> null
        }
        // The tax comes from tax, then tax_cents, then total minus subtotal floored at zero; a
        // total of 1100 cents over a 1000-cent subtotal gives 100.
        val taxCents = when {
            sale.tax != null -> Money.toCents(sale.tax)
            sale.tax_cents != null -> Math.round(sale.tax_cents)
            sale.total != null && subtotalCents != null ->
                (Money.toCents(sale.total) - subtotalCents).coerceAtLeast(0L)
            else -> null
        }
        return ContentValues().apply {
            normalizeSaleTime(sale.sale_time)?.let { put("created_at", it) }
            subtotalCents?.let { put(COL_SUBTOTAL, it) }
            taxCents?.let { put(COL_TAX, it) }
            // Any list of lines the server sends replaces the stored lines, even when it is empty
            // because every line was dropped.
            lines?.let { put("cart_items_json", gson.toJson(it)) }
            sale.payments?.let {
                put(
                    "payments_json",
                    gson.toJson(it.map { payment -> payment.copy(amount = Money.roundForApi(payment.amount)) })
                )
            }
            // A customer_id that is present but not positive clears the stored customer; an absent
            // customer_id leaves it as it was.
            if (sale.customer_id != null) {
                val customerId = positiveInt(sale.customer_id)
                if (customerId == null) putNull("customer_id") else put("customer_id", customerId)
            }
            positiveInt(sale.employee_id)?.let { put("employee_id", it) }
            positiveInt(sale.location_id)?.let { put("location_id", it) }
            positiveInt(sale.register_id)?.let { put("register_id", it) }
            sale.receipt_url?.takeIf { it.isNotBlank() }?.let { put("receipt_url", it) }
        }
    }

    /**
     * Lines without a positive item id are dropped. A missing quantity becomes 1 and a missing
     * price becomes 0, quantities are rounded to the nearest whole number, and an empty modifier
     * list becomes null.
     */
    private fun SaleLineDto.toCartItem(): SaleCartItemDto? {
        val realItemId = positiveInt(item_id) ?: return null
        return SaleCartItemDto(
            item_id = realItemId,
            quantity = quantity?.let { Math.round(it).toInt() } ?: 1,
            unit_price = Money.roundForApi(unit_price ?: 0.0),
            variation_id = positiveInt(variation_id),
            modifier_item_ids = modifier_item_ids
                ?.mapNotNull { positiveInt(it) }
                ?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * A sale counts as having content when any identifying, money, line, payment or receipt field
     * is present.
     */
    private fun hasContent(sale: SaleDto): Boolean =
        (sale.sale_id ?: 0.0) > 0.0 ||
            !sale.sale_time.isNullOrBlank() ||
            sale.subtotal != null ||
            sale.tax != null ||
            sale.total != null ||
            sale.subtotal_cents != null ||
            sale.tax_cents != null ||
            sale.cart_items != null ||
            sale.payments != null ||
            !sale.receipt_url.isNullOrBlank()

    /**
     * Fractional values are truncated, so 12.7 becomes 12.
     */
    private fun positiveInt(value: Double?): Int? =
        if (value == null || value.isNaN() || value <= 0.0) null else value.toInt()

    /** Normalizes a server sale_time to the local yyyy-MM-ddTHH:mm:ss text form, or null. */
    private fun normalizeSaleTime(raw: String?): String? {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Spaces become 'T', and everything from '+', 'Z' or '.' onward is cut, as is a trailing
        // negative offset. The offset is dropped without converting the time, so the server's
        // wall-clock time is kept as it is.
        val normalized = value.replace(' ', 'T').substringBefore('+').substringBefore('Z').substringBefore('.')
            .replace(OFFSET_SUFFIX, "")
        return when {
            normalized.matches(SALE_TIME) -> normalized
            // A date on its own is stored as midnight of that date.
            normalized.matches(SALE_DATE) -> "${normalized}T00:00:00"
            else -> null
        }
    }

    private fun nowIso(): String {
        // Locale.US keeps the digits ASCII, so the text matches SALE_TIME and sorts in time order
        // in SQL comparisons.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        fmt.timeZone = TimeZone.getDefault()
        return fmt.format(Date())
    }

    private companion object {
        /**
         * Both patterns are applied with matches, so they must cover the whole string.
         */
        private val SALE_TIME = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}""")
        private val SALE_DATE = Regex("""\d{4}-\d{2}-\d{2}""")

        // Negative zone offset left on a sale_time after the '+', 'Z' and fraction cuts.
        private val OFFSET_SUFFIX = Regex("""-\d{2}:\d{2}$""")

        // Server error for a payment/sale total mismatch; group 2 is the server's sale total.
        private val PAYMENT_TOTAL_MISMATCH = Regex(
            """payments total \(([\d.]+)\) does not match sale total \(([\d.]+)\)""",
            RegexOption.IGNORE_CASE
        )

        /**
         * Column names are shared by the import fallbacks and serverSaleValues so both write the
         * same columns.
         */
        private const val COL_SUBTOTAL = "subtotal_cents"
        private const val COL_TAX = "tax_cents"
    }
}
