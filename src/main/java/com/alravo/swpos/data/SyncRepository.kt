/*
 * Pulls each point-of-sale resource from VswApi and writes it into local SQLite tables, with one
 * public suspend method per resource. Most lists are paged: a fixed limit and an advancing offset
 * are sent until a page comes back shorter than the limit, and each page is written in its own
 * transaction, so a failure mid-sync leaves earlier pages committed. Every response goes through
 * requireBody, which throws an IOException on a non-2xx status or a null body. Items, tax classes
 * and price rules clear their tables first, categories upsert and then prune, and the rest only
 * upsert. The ContentValues helpers write nulls as SQL NULL and booleans as 0/1.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.alravo.swpos.network.CustomerDto
import com.alravo.swpos.network.EmployeeDto
import com.alravo.swpos.network.GiftcardDto
import com.alravo.swpos.network.ItemDto
import com.alravo.swpos.network.ItemVariationDto
import com.alravo.swpos.network.LocationDto
import com.alravo.swpos.network.PriceRuleDto
import com.alravo.swpos.network.RegisterDto
import com.alravo.swpos.network.VswApi
import retrofit2.Response
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Downloads POS data from the API into SQLite.
 */
class SyncRepository {

    /**
     * One shared Gson serializes list-valued fields into JSON text columns: payment types, tag
     * ids, variation attributes and customer group ids.
     */
    private val gson = Gson()

    // ---------------- Settings ----------------

    suspend fun syncSettings(api: VswApi, apiKey: String, db: SQLiteDatabase) {
        // An unsuccessful or empty settings response throws here, before anything is read or
        // written locally.
        val body = api.getSettings(apiKey).requireBody("settings")
        // Read before the write because REPLACE deletes and reinserts the whole row, which would
        // reset any column missing from row; res_uuid is not in the response, so only this local
        // read keeps it.
        val resUuid = db.currentResUuid()

        val row = ContentValues().apply {
            // Pinning id to 1 makes every sync overwrite the same row, and currentResUuid reads
            // that same id.
            put("id", 1)                                              // single row
            // A null list is stored as the JSON text "[]", never NULL.
            putText("additional_payment_types", gson.toJson(body.additional_payment_types ?: emptyList<String>()))
            putText("company", body.company)
            putText("company_logo", body.company_logo)
            // The logo path comes from CompanyLogoStore for this database, not from the response.
            putText("company_logo_path", CompanyLogoStore.localPath(db))
            putText("currency_symbol", body.currency_symbol)
            putText("currency_country", body.currency_country)
            putText("override_receipt_title", body.override_receipt_title)
            putText("return_policy", body.return_policy)
            putText("sale_prefix", body.sale_prefix)
            putText("whatsapp_message", body.whatsapp_message)
            putText("whatsapp_provider", body.whatsapp_provider)
            putText("whatsapp_tenant_key", body.whatsapp_tenant_key)
            putInt("number_of_decimals", body.number_of_decimals)
            putFlag("benefitpay_enabled", body.benefitpay_enabled)
            putText("benefitpay_merchant_id", body.benefitpay_merchant_id)
            putText("benefitpay_app_id", body.benefitpay_app_id)
            putText("benefitpay_secret_key", body.benefitpay_secret_key)
            putText("benefitpay_terminal_id", body.benefitpay_terminal_id)
            putText("benefitpay_auth_token", body.benefitpay_secret_key)
            putText("tax_id", body.tax_id)
            putReal("default_tax_1_rate", body.default_tax_1_rate)
            putReal("default_tax_2_rate", body.default_tax_2_rate)
            putReal("default_tax_3_rate", body.default_tax_3_rate)
            putReal("default_tax_4_rate", body.default_tax_4_rate)
            putReal("default_tax_5_rate", body.default_tax_5_rate)
            putText("track_payment_types", gson.toJson(body.track_payment_types ?: emptyList<String>()))
            // Any nonzero value, negative included, becomes 1, and null becomes 0; for example 2 →
            // 1 and null → 0. The next line applies the same rule.
            put("is_restaurant", if ((body.is_restaurant ?: 0) != 0) 1 else 0)
            put("customers_store_accounts", if ((body.customers_store_accounts ?: 0) != 0) 1 else 0)
            putText("res_uuid", resUuid)
            // Keep the stored startup flag across the settings rewrite.
            getStartupFlag(db)?.let { put("startup", it) }
        }
        // replaceRow wraps this single REPLACE in its own transaction.
        db.replaceRow("settings", row)
    }

    // ---------------- Subscription ----------------

    suspend fun syncSubscription(api: VswApi, apiKey: String, db: SQLiteDatabase) {
        val body = api.getSubscription(apiKey).requireBody("subscription")
        val row = ContentValues().apply {
            // A missing subscription id falls back to 1.
            put("id", body.id ?: 1)
            putText("expire_date", body.expire_date)
        }
        db.replaceRow("subscription", row)
    }

    // ---------------- Tax classes ----------------

    suspend fun syncTaxClasses(api: VswApi, apiKey: String, db: SQLiteDatabase) {
        // page times PAGE_SIZE gives the offset; for example page 2 → offset 200.
        var page = 0
        // first ensures the table is emptied only once, inside the first page's transaction. If a
        // later page request throws, the table keeps only the pages already written.
        var first = true
        while (true) {
            val rows = api.getTaxClasses(apiKey, limit = PAGE_SIZE, offset = page * PAGE_SIZE)
                .requireBody("tax_classes")
            db.beginTransaction()
            try {
                if (first) {
                    db.delete("tax_classes", null, null); first = false
                }
                for (t in rows) {
                    // Classes with an id of zero or less are skipped.
                    if (t.tax_class_id <= 0) continue
                    db.insert("tax_classes", null, ContentValues().apply {
                        put("tax_class_id", t.tax_class_id)
                        putText("name", t.name)
                        putReal("percent", t.percent)
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // A short page, including an empty one, ends the loop. A total of exactly 100 rows
            // therefore costs one extra request that returns an empty page.
            if (rows.size < PAGE_SIZE) break
            page++
        }
    }

    // ---------------- Registers / locations / employees / gift cards ----------------

    suspend fun syncRegisters(api: VswApi, apiKey: String, db: SQLiteDatabase) =
        syncPages(db, "registers",
            { limit, offset -> api.getRegisters(apiKey, limit, offset) }) { r: RegisterDto ->
            ContentValues().apply {
                // REPLACE only upserts, so registers that the API no longer returns stay in the
                // table.
                put("register_id", r.register_id)
                putInt("location_id", r.location_id)
                putText("name", r.name)
                putInt("terminal_id", r.terminal_id)
            }
        }

    /** Pulls item categories and drops local ones the API no longer returns. */
    suspend fun syncCategories(api: VswApi, apiKey: String, db: SQLiteDatabase) {
        // Ids are gathered across all pages, and pruning runs only after the last page. A failed
        // page request throws before anything is removed.
        val seenIds = mutableSetOf<Int>()
        var page = 0
        while (true) {
            val rows = api.getCategories(apiKey, limit = PAGE_SIZE, offset = page * PAGE_SIZE)
                .requireBody("categories")
            db.beginTransaction()
            try {
                for (c in rows) {
                    seenIds.add(c.id)
                    // Rows are upserted page by page instead of clearing the table first, so
                    // categories that are still returned are never missing while the sync runs.
                    db.replace("categories", null, ContentValues().apply {
                        put("id", c.id)
                        putText("name", c.name)
                        putText("image", c.image)
                        putText("color", c.color)
                        putInt("parent_id", c.parent_id)
                    })
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            if (rows.size < PAGE_SIZE) break
            page++
        }
        removeCategoriesMissingFrom(db, seenIds)
    }

    /**
     * Locations are upsert-only, like registers, and the five default tax rates are copied as they
     * arrive.
     */
    suspend fun syncLocations(api: VswApi, apiKey: String, db: SQLiteDatabase) = syncPages(
        db, "locations",
        { limit, offset -> api.getLocations(apiKey, limit, offset) }) { l: LocationDto ->
        ContentValues().apply {
            put("location_id", l.location_id)
            putText("name", l.name)
            putText("website", l.website)
            putText("address", l.address)
            putText("phone", l.phone)
            putInt("tax_class_id", l.tax_class_id)
            putReal("default_tax_1_rate", l.default_tax_1_rate)
            putReal("default_tax_2_rate", l.default_tax_2_rate)
            putReal("default_tax_3_rate", l.default_tax_3_rate)
            putReal("default_tax_4_rate", l.default_tax_4_rate)
            putReal("default_tax_5_rate", l.default_tax_5_rate)
        }
    }

    /**
     * Employee rows are built by employeeValues, so a full sync and a single-employee refresh
     * write the same columns.
     */
    suspend fun syncEmployees(api: VswApi, apiKey: String, db: SQLiteDatabase) = syncPages(
        db, "employees",
        { limit, offset -> api.getEmployees(apiKey, limit, offset) }) { e: EmployeeDto ->
        employeeValues(e)
    }

    /**
     * Pages through the employees until [employeeId] shows up and refreshes its cached row.
     * Returns true once the row is refreshed, false if the id is never found.
     */
    suspend fun syncEmployee(api: VswApi, apiKey: String, db: SQLiteDatabase, employeeId: Int): Boolean {
        var page = 0
        while (true) {
            val rows = api.getEmployees(
                apiKey = apiKey, limit = PAGE_SIZE, offset = page * PAGE_SIZE
            ).requireBody("employees")
            // The search stops at the first page that contains the id, and later pages are not
            // fetched.
            val found = rows.firstOrNull { it.id == employeeId }
            if (found != null) {
                // This single REPLACE runs outside any explicit transaction.
                db.replace("employees", null, employeeValues(found))
                return true
            }
            // If a short page has no match, the id is not upstream and nothing is written.
            if (rows.size < PAGE_SIZE) return false
            page++
        }
    }

    private fun employeeValues(e: EmployeeDto) = ContentValues().apply {
        put("id", e.id)
        putText("username", e.username)
        putText("pin", e.pin)
        putText("language", e.language)
        // A blank image is stored as NULL; for example "  " → NULL.
        putText("image", e.image?.takeIf { it.isNotBlank() })
    }

    /**
     * Gift cards are upsert-only, so cards that the API drops stay in the table.
     */
    suspend fun syncGiftcards(api: VswApi, apiKey: String, db: SQLiteDatabase) = syncPages(
        db, "giftcards",
        { limit, offset -> api.getGiftcards(apiKey, limit, offset) }) { g: GiftcardDto ->
        ContentValues().apply {
            put("giftcard_id", g.giftcard_id)
            putText("giftcard_number", g.giftcard_number)
            putReal("value", g.value)
            putInt("customer_id", g.customer_id)
            putText("description", g.description)
        }
    }

    // ---------------- Price rules ----------------

    /**
     * Downloads all price rules and rebuilds the local rules, targets, excluded tiers
     * and price breaks from them.
     *
     * A listed rule that carries `item_ids` is resolved from the list row alone; any
     * other rule is resolved together with its detail fetched from getPriceRule
     * (which may be null if that request fails).
     */
    suspend fun syncPriceRules(api: VswApi, apiKey: String, db: SQLiteDatabase) {
        // Gather every page first.
        val all = mutableListOf<com.google.gson.JsonElement>()
        // Every page is held in memory before any table is touched, so a failed page request
        // leaves the existing rules unchanged.
        var p = 0
        while (true) {
            val body = api.getPriceRules(apiKey = apiKey, limit = PRICE_RULE_PAGE_SIZE, offset = p * PRICE_RULE_PAGE_SIZE)
                .requireBody("price_rules")
            // A body that is not a JSON array, such as an object, is treated as a failed sync.
            val arr = if (body.isJsonArray) body.asJsonArray
            else throw IOException("Empty price_rules response")
            for (el in arr) all.add(el)
            if (arr.size() < PRICE_RULE_PAGE_SIZE) break
            p++
        }

        // Normalize each element. Flat shape resolves from the list row; other
        // rules fall back to the per-rule detail endpoint.
        val resolved = mutableListOf<PriceRuleDto>()
        var fromFlat = 0
        var fromDetail = 0
        for (el in all) {
            // The flat path is taken when the key is present at all, even when its value is JSON
            // null.
            val flat = el.asJsonObject.has("item_ids")
            if (flat) {
                // Flat rules pass a detail supplier that always yields null, so no extra request
                // is made for them.
                fromFlat++
                resolved.add(PriceRuleSync.resolve(el) { null }.rule)
            } else {
                // A missing or null id falls back to 0, which is still requested. A failed request
                // yields a null detail, and the rule is still resolved and kept.
                fromDetail++
                val id = el.asJsonObject.get("id")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                // Detail requests run one after another, so n rules without item_ids mean n
                // sequential calls.
                val detail = fetchPriceRuleDetail(api, apiKey, id)
                resolved.add(PriceRuleSync.resolve(el) { detail }.rule)
            }
        }
        Log.i(PRICE_RULE_LOG, "Price rules sync: $fromFlat full-format, $fromDetail detail fallback")
        // All deletes and inserts share one transaction, so an exception rolls back to the
        // previous rule set and readers never see a half-built one.
        db.beginTransaction()
        try {
            // Rebuild locally each sync so rules removed upstream are dropped here.
            db.delete("price_rule_excluded_tiers", null, null)
            db.delete("price_rule_targets", null, null)
            db.delete("price_rule_breaks", null, null)
            db.delete("price_rules", null, null)

            for (rule in resolved) {
                db.replace("price_rules", null, priceRuleValues(rule))
                // Each id list becomes rows tagged with its target_type, and a null list writes
                // nothing.
                db.insertTargets(ruleId = rule.id, targetType = "item", ids = rule.item_ids)
                db.insertTargets(ruleId = rule.id, targetType = "item_kit", ids = rule.item_kit_ids)
                db.insertTargets(ruleId = rule.id, targetType = "category", ids = rule.category_ids)
                db.insertTargets(ruleId = rule.id, targetType = "tag", ids = rule.tag_ids)
                db.insertTargets(ruleId = rule.id, targetType = "manufacturer", ids = rule.manufacturer_ids)
                db.insertTargets(ruleId = rule.id, targetType = "location", ids = rule.location_ids)
                db.insertExcludedTiers(ruleId = rule.id, ids = rule.excluded_tier_ids)
                for (pb in rule.price_breaks.orEmpty()) {
                    // Breaks with no quantity are skipped.
                    val qty = pb.item_qty_to_buy ?: continue
                    db.insert("price_rule_breaks", null, ContentValues().apply {
                        put("rule_id", rule.id)
                        put("item_qty_to_buy", qty)
                        putReal("discount_per_unit_fixed", pb.discount_per_unit_fixed)
                        putReal("discount_per_unit_percent", pb.discount_per_unit_percent)
                    })
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Fetches the full-detail form of one price rule (null if unavailable/failed). */
    private suspend fun fetchPriceRuleDetail(api: VswApi, apiKey: String, ruleId: Int): PriceRuleDto? =
        try {
            // A non-2xx status or any exception becomes null, so a failed detail request never
            // aborts the whole price-rule sync.
            val resp = api.getPriceRule(apiKey = apiKey, ruleId = ruleId)
            if (resp.isSuccessful) resp.body() else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

    /** Writes one target row per distinct id. */
    private fun SQLiteDatabase.insertTargets(ruleId: Int, targetType: String, ids: List<Int>?) {
        // Duplicate ids are dropped first; for example [3, 3, 5] writes two rows.
        for (id in (ids ?: emptyList()).distinct()) {
            replace("price_rule_targets", null, ContentValues().apply {
                put("rule_id", ruleId)
                put("target_type", targetType)
                put("target_id", id)
            })
        }
    }

    /** Writes one excluded-tier row per distinct tier id. */
    private fun SQLiteDatabase.insertExcludedTiers(ruleId: Int, ids: List<Int>?) {
        // A null tier list writes no rows for this rule.
        for (tierId in (ids ?: emptyList()).distinct()) {
            replace("price_rule_excluded_tiers", null, ContentValues().apply {
                put("rule_id", ruleId)
                put("tier_id", tierId)
            })
        }
    }

    private fun priceRuleValues(r: PriceRuleDto) = ContentValues().apply {
        put("id", r.id)
        putText("name", r.name)
        putText("start_date", r.start_date)
        putText("end_date", r.end_date)
        putText("start_datetime", r.start_datetime)
        putText("end_datetime", r.end_datetime)
        // Only an explicit "item" scope is kept; anything else (including absent) is stored as "sale".
        var fixedScope = "sale"
        // The value is trimmed and compared case-insensitively; for example " Item " → "item",
        // while null, "" and "sale" all → "sale".
        if (r.fixed_amount_scope?.trim()?.equals("item", ignoreCase = true) == true) fixedScope = "item"
        put("fixed_amount_scope", fixedScope)
        putFlag("active", r.active)
        putText("type", r.type)
        putReal("items_to_buy", r.items_to_buy)
        putReal("items_to_get", r.items_to_get)
        // Store the parser-corrected amounts rather than the raw parsed fields.
        val a = r.amountsForStorage()
        putReal("percent_off", a.percentOff)
        putReal("fixed_off", a.fixedOff)
        putReal("spend_amount", r.spend_amount)
        putReal("num_times_to_apply", r.num_times_to_apply)
        putText("coupon_code", r.coupon_code)
        putText("description", r.description)
        putFlag("show_on_receipt", r.show_on_receipt)
        putReal("coupon_spend_amount", r.coupon_spend_amount)
        // Normalized to a JSON array of positive group ids, or null when there are none.
        putText("customer_group_ids", toGroupIdJson(r.customer_group_ids))
        putText("days_of_week", r.days_of_week)
        put("mix_and_match", if (r.mix_and_match == true) 1 else 0)
        // fixed_total comes from the same corrected amounts a as percent_off and fixed_off.
        putReal("fixed_total", a.fixedTotal)
        // Only an explicit false turns tax inclusion off.
        put("fixed_total_includes_tax", if (r.fixed_total_includes_tax != false) 1 else 0)
        // A trimmed non-empty limit is stored as given, and null or blank becomes "sale"; for
        // example " day " → "day" and "  " → "sale".
        var fixedTotalLimit = "sale"
        val limit = r.fixed_total_limit?.trim()
        if (!limit.isNullOrEmpty()) fixedTotalLimit = limit
        put("fixed_total_limit", fixedTotalLimit)
        // Stored as 0/1; a missing flag counts as 0.
        put("disable_loyalty_for_rule", if (r.disable_loyalty_for_rule == true) 1 else 0)
    }

    // ---------------- Items ----------------

    /**
     * Downloads all items with their embedded variations and modifiers, replacing
     * the local catalogue.
     */
    suspend fun syncItems(api: VswApi, apiKey: String, db: SQLiteDatabase, locationId: Int?) {
        // The offset advances by PAGE_SIZE after each full page.
        var offset = 0
        // cleared limits the wipe to the first page's transaction. If a later page throws, the
        // catalogue holds only earlier pages and the quick-pay step below never runs.
        var cleared = false
        while (true) {
            // The null and locationId arguments are passed positionally, in the order VswApi
            // declares.
            val rows = api.getItems(apiKey, PAGE_SIZE, offset, null, locationId)
                .requireBody("items")

            db.beginTransaction()
            try {
                if (!cleared) {
                    // Rebuild local catalogue so deleted/changed upstream items don't linger.
                    db.delete("item_modifier_options", null, null)
                    db.delete("item_modifiers", null, null)
                    db.delete("item_variations", null, null)
                    db.delete("items", null, null)
                    cleared = true
                }
                // Each item row is written together with its own variations and modifiers in the
                // same page transaction.
                rows.forEach { persistItem(db, it) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            if (rows.size < PAGE_SIZE) break
            // After the loop, QuickPayItemStore.ensure runs only when every page succeeded.
            offset += PAGE_SIZE
        }
        // Make sure the quick-pay item exists after the rebuild.
        QuickPayItemStore.ensure(db)
    }

    /**
     * Upserts the item row, then deletes and rewrites its variations, modifiers and options. Ids
     * of zero or less are skipped at every level.
     */
    private fun persistItem(db: SQLiteDatabase, it: ItemDto) {
            db.replace("items", null, ContentValues().apply {
                put("item_id", it.item_id)
                putText("name", it.name)
                putInt("category_id", it.category_id)
                putText("item_number", it.item_number)
                putText("product_id", it.product_id)
                putReal("unit_price", it.unit_price)
                putText("description", it.description)
                putFlag("tax_included", it.tax_included)
                putFlag("override_default_tax", it.override_default_tax)
                putInt("reorder_level", it.reorder_level)
                putInt("expire_days", it.expire_days)
                putFlag("is_service", it.is_service)
                putInt("tax_class_id", it.tax_class_id)
                putReal("max_edit_price", it.max_edit_price)
                putReal("min_edit_price", it.min_edit_price)
                putText("main_image", it.main_image)
                putFlag("is_barcoded", it.is_barcoded)
                putReal("quantity", it.quantity)
                // A null tag list stays NULL here, unlike the settings lists, which become "[]".
                putText("tag_ids", it.tag_ids?.let(gson::toJson))
                putInt("manufacturer_id", it.manufacturer_id)
                put("disable_from_price_rules", if (it.disable_from_price_rules == true) 1 else 0)
            })

            val itemIdText = it.item_id.toString()
            val itemIdArg = arrayOf(itemIdText)
            // The item's children are deleted before they are rewritten, so an item that appears
            // on two pages keeps no stale variations or modifiers.
            db.delete("item_variations", "item_id = ?", itemIdArg)
            db.delete("item_modifier_options", "item_id = ?", itemIdArg)
            db.delete("item_modifiers", "item_id = ?", itemIdArg)
            for (v in it.variations.orEmpty()) {
                if (v.variation_id <= 0) continue
                db.replace("item_variations", null, ContentValues().apply {
                    put("variation_id", v.variation_id)
                    put("item_id", it.item_id)
                    putText("name", variationDisplayName(v, it.name))
                    putText("item_number", v.item_number)
                    // The price falls back from the variation to the item to 0.0.
                    put("unit_price", v.unit_price ?: it.unit_price ?: 0.0)
                    putText("main_image", v.main_image)
                    // Attributes are serialized even when empty, which stores "[]".
                    putText("attributes", gson.toJson(v.attributes))
                })
            }
            for (mg in it.modifiers.orEmpty()) {
                if (mg.id <= 0) continue
                db.replace("item_modifiers", null, ContentValues().apply {
                    put("id", mg.id)
                    put("item_id", it.item_id)
                    putText("name", mg.name)
                })
                for (opt in mg.items.orEmpty()) {
                    // Options are written only under modifiers that passed the id check, and each
                    // is linked back through modifier_id and item_id.
                    if (opt.id <= 0) continue
                    db.replace("item_modifier_options", null, ContentValues().apply {
                        put("id", opt.id)
                        put("modifier_id", mg.id)
                        put("item_id", it.item_id)
                        putText("name", opt.name)
                        // A missing option price is stored as 0.0.
                        put("unit_price", opt.unit_price ?: 0.0)
                    })
                }
            }
    }

    /** Label for a variation: its attribute values joined, else its own trimmed name. */
    private fun variationDisplayName(row: ItemVariationDto, itemName: String?): String {
        // Blank values are dropped and the rest are trimmed; for example " Red ", "" and "L" →
        // "Red, L".
        val fromOptions = row.attributes
            .mapNotNull { it.value?.trim()?.takeIf(String::isNotBlank) }
            .joinToString(", ")
        if (fromOptions.isNotBlank()) return fromOptions

        // With no attribute values, the trimmed own name is returned whether or not it matches the
        // item name, and a null name gives the empty string.
        val raw = row.name?.trim().orEmpty()
        val parent = itemName?.trim().orEmpty()
        if (raw.isNotBlank() && !raw.equals(parent, ignoreCase = true)) return raw

        return raw
    }

    // ---------------- Customers ----------------

    suspend fun syncCustomers(api: VswApi, apiKey: String, db: SQLiteDatabase) = syncPages(
        db, "customers",
        { limit, offset -> api.getCustomers(apiKey, limit, offset, null) }) { c: CustomerDto ->
        ContentValues().apply {
            put("person_id", c.person_id)
            putReal("balance", c.balance)
            // A null credit limit is written explicitly as NULL.
            if (c.credit_limit == null) putNull("credit_limit") else put("credit_limit", c.credit_limit)
            // Missing points are stored as 0.
            put("points", c.points?.toInt() ?: 0)
            putText("first_name", c.first_name)
            putText("full_name", c.full_name)
            putText("phone_number", c.phone_number)
            putText("address_1", c.address_1)
            // A group id of 0 or less means "no group" and is stored NULL.
            putInt("group_id", c.group_id?.toInt()?.takeIf { it > 0 })
            // A blank or whitespace-only group name is stored as NULL.
            putText("group_name", c.group_name?.trim()?.takeIf { it.isNotEmpty() })
        }
    }

    // ---------------- Helpers ----------------

    /** Pages an endpoint until a short page signals the end. */
    private suspend fun <T> syncPages(
        db: SQLiteDatabase,
        table: String,
        fetch: suspend (limit: Int, offset: Int) -> Response<List<T>>,
        toValues: (T) -> ContentValues,
    ) {
        // Generic pager: fetch a page, upsert it in one transaction, and stop on a short page.
        // Rows that the API stops returning are never removed.
        var offset = 0
        while (true) {
            val rows = fetch(PAGE_SIZE, offset).requireBody(table)
            db.beginTransaction()
            try {
                // toValues must include the table's key column, or REPLACE inserts a new row
                // instead of overwriting the old one.
                rows.forEach { db.replace(table, null, toValues(it)) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            if (rows.size < PAGE_SIZE) break
            offset += PAGE_SIZE
        }
    }

    /** Reads the cached res_uuid so the settings rewrite keeps it; null if it can't be read. */
    private fun SQLiteDatabase.currentResUuid(): String? = try {
        // Any failure, such as a missing table or column, yields null, so settings are still
        // written with a NULL res_uuid.
        rawQuery("SELECT res_uuid FROM settings WHERE id = 1", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        }
    } catch (_: Exception) { null }

    /**
     * Commits a single REPLACE in its own transaction, which rolls back if the write throws.
     */
    private fun SQLiteDatabase.replaceRow(table: String, row: ContentValues) {
        beginTransaction()
        try {
            replace(table, null, row)
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    private fun <T> Response<T>.requireBody(resource: String): T {
        // The HTTP status code goes into the message, for example "(HTTP 401)".
        if (!isSuccessful) throw IOException("Unexpected error syncing $resource (HTTP ${code()})")
        // A successful response with a null body is also a failure.
        return body() ?: throw IOException("Empty $resource response")
    }

    /**
     * Null is put explicitly, so REPLACE stores NULL instead of leaving the column to its default.
     * The three helpers below work the same way.
     */
    private fun ContentValues.putText(key: String, value: String?) {
        if (value == null) putNull(key) else put(key, value)
    }

    private fun ContentValues.putInt(key: String, value: Int?) {
        if (value == null) putNull(key) else put(key, value)
    }

    private fun ContentValues.putReal(key: String, value: Double?) {
        if (value == null) putNull(key) else put(key, value)
    }

    /**
     * true → 1, false → 0, null → NULL.
     */
    private fun ContentValues.putFlag(key: String, value: Boolean?) {
        if (value == null) putNull(key) else put(key, if (value) 1 else 0)
    }

    /** Removes category rows (and their printer junction so no orphans) missing from the latest sync. */
    private fun removeCategoriesMissingFrom(db: SQLiteDatabase, seenIds: Set<Int>) {
        // Despite its name, this list holds only the local ids that were absent from the latest
        // sync.
        val existing = mutableListOf<Int>()
        db.rawQuery("SELECT id FROM categories", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getInt(0); if (id !in seenIds) existing.add(id)
            }
        }
        // When nothing is stale, no transaction is opened.
        if (existing.isEmpty()) return
        db.beginTransaction()
        try {
            existing.forEach { id ->
                val arg = arrayOf(id.toString())
                db.delete("categories", "id = ?", arg)
                // The category's printer junction rows are deleted alongside it.
                db.delete("category_printers", "category_id = ?", arg)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private companion object {
        /**
         * A page with fewer rows than this ends every paged loop.
         */
        const val PAGE_SIZE = 100
        /**
         * Price rules have their own page size, currently equal to PAGE_SIZE.
         */
        const val PRICE_RULE_PAGE_SIZE = 100
        // Log tag for the price-rule sync.
        const val PRICE_RULE_LOG = "PriceRuleSync"
    }

    /**
     * Turns a customer-group value (number, numeric string or array) into a JSON array
     * of positive ids, or null when there are none.
     */
    private fun toGroupIdJson(cg: JsonElement?): String? {
        // An empty id list becomes NULL rather than "[]".
        val ids = toGroupIds(cg)
        return if (ids.isEmpty()) null else gson.toJson(ids)
    }

    private fun toGroupIds(cg: JsonElement?): List<Int> {
        // Null, JSON null and objects all yield an empty list.
        if (cg == null || (!cg.isJsonPrimitive && !cg.isJsonArray) || cg.isJsonNull) return emptyList()
        // Array elements that are nested, non-numeric or not positive are dropped; for example [2,
        // "4", "x", 0] → [2, 4].
        if (cg.isJsonArray) return cg.asJsonArray.mapNotNull { toIdOrNull(it) }
        val p = cg.asJsonPrimitive
        // A number is truncated; for example 3.7 → [3], while 0 or a negative value → [].
        if (p.isNumber) return listOf(p.asDouble.toInt()).filter { it > 0 }
        // A string is scanned for integer runs; for example "1,-2, 5x" → [1, 5]. Runs too large
        // for Int are dropped.
        if (p.isString) return Regex("-?\\d+").findAll(p.asString).mapNotNull { it.value.toIntOrNull() }.filter { it > 0 }.toList()
        return emptyList()
    }

    private fun toIdOrNull(el: JsonElement): Int? = when {
        el.isJsonNull || !el.isJsonPrimitive -> null
        el.asJsonPrimitive.isNumber -> el.asJsonPrimitive.asDouble.toInt()
        // Inside an array, a string must be a whole integer; "4" → 4, but "4.0" → null, unlike the
        // digit scan used for a single string.
        el.asJsonPrimitive.isString -> el.asJsonPrimitive.asString.toIntOrNull()
        else -> null
    }?.takeIf { it > 0 }
}
