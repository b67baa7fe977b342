/*
 * Loads pricing rules, and the item, category and customer data a pricing engine matches them
 * against, from SQLite. loadRules reads three child tables into maps keyed by rule id, then walks
 * the active price_rules rows and attaches each rule's entries by id, so a rule with no child rows
 * gets empty sets or an empty list. Every query sits in its own try block and falls back to empty,
 * null or zero, so a missing table or column yields no data rather than an exception. The
 * remaining lookups are independent and can be called in any order.
 */
package com.alravo.swpos.pricing

import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Reads the pricing-rule tables (price_rules and its child tables)
 * and loads the item/category metadata the engine matches against.
 */
object PriceRuleStore {

    /** All active rules with their targets and [PriceBreak] tiers hydrated. */
    fun loadRules(db: SQLiteDatabase): List<PriceRule> {
        // The child maps are built before the main query, each guarded separately, so a failure in
        // one child table only empties that part of every rule.
        val targetsByRule = loadTargets(db)
        val breaksByRule = loadBreaks(db)
        val excludedByRule = loadExcludedTiers(db)
        // Any exception in the main query drops every rule and returns an empty list, even when
        // the child maps loaded.
        return try {
            db.rawQuery(
                """
                SELECT id, name, type, start_date, end_date, days_of_week, mix_and_match,
                       items_to_buy, items_to_get, percent_off, fixed_off, spend_amount,
                       num_times_to_apply, coupon_code, description, show_on_receipt,
                       fixed_total, fixed_total_includes_tax, fixed_total_limit, customer_group_ids,
                       disable_loyalty_for_rule, start_datetime, end_datetime, fixed_amount_scope
                FROM price_rules
                WHERE active = 1
                ORDER BY id
                """.trimIndent(),
                null,
            ).use { c ->
                val out = mutableListOf<PriceRule>()
                while (c.moveToNext()) {
                    val id = c.getInt(0)
                    // A rule with no target rows gets an empty map here, so every target set below
                    // becomes empty.
                    val t = targetsByRule[id] ?: emptyMap()
                    // Defaults: NULL fixed_total_includes_tax means true, and a blank coupon
                    // becomes null. A blank fixed_total_limit becomes "sale". fixed_amount_scope
                    // keeps its trimmed text only when it equals "item" ignoring case (" ITEM "
                    // gives "ITEM"); anything else becomes "sale".
                    out += PriceRule(
                        id = id,
                        name = c.getString(1).orEmpty(),
                        type = c.getString(2).orEmpty(),
                        startDate = c.optionalText(3),
                        endDate = c.optionalText(4),
                        daysOfWeek = c.optionalText(5),
                        mixAndMatch = c.flag(6, false),
                        itemsToBuy = c.real(7),
                        itemsToGet = c.real(8),
                        percentOff = c.real(9),
                        fixedOff = c.real(10),
                        spendAmount = c.real(11),
                        numTimesToApply = c.real(12),
                        couponCode = c.getString(13)?.trim()?.takeIf(String::isNotEmpty),
                        description = c.getString(14).orEmpty(),
                        showOnReceipt = c.flag(15, false),
                        fixedTotal = c.optionalReal(16),
                        fixedTotalIncludesTax = c.flag(17, true),
                        fixedTotalLimit = c.getString(18)?.ifBlank { null } ?: "sale",
                        customerGroupIds = parseIds(c.getString(19)),
                        itemIds = t["item"] ?: emptySet(),
                        itemKitIds = t["item_kit"] ?: emptySet(),
                        categoryIds = t["category"] ?: emptySet(),
                        tagIds = t["tag"] ?: emptySet(),
                        manufacturerIds = t["manufacturer"] ?: emptySet(),
                        locationIds = t["location"] ?: emptySet(),
                        excludedTierIds = excludedByRule[id] ?: emptySet(),
                        disableLoyaltyForRule = c.flag(20, false),
                        startDateTime = c.optionalText(21),
                        endDateTime = c.optionalText(22),
                        fixedAmountScope = c.optionalText(23)?.trim()
                            ?.takeIf { it.equals("item", ignoreCase = true) }
                            ?: "sale",
                        breaks = breaksByRule[id].orEmpty(),
                    )
                }
                out
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Builds rule id to target_type to target ids. Duplicate rows collapse in the set, and a NULL
     * target_type lands under "", a key loadRules never reads.
     */
    private fun loadTargets(db: SQLiteDatabase): Map<Int, Map<String, Set<Int>>> {
        val byRule = HashMap<Int, HashMap<String, HashSet<Int>>>()
        try {
            db.rawQuery(
                "SELECT rule_id, target_type, target_id FROM price_rule_targets", null,
            ).use { c ->
                while (c.moveToNext()) {
                    val ruleId = c.getInt(0)
                    val type = c.getString(1).orEmpty()
                    byRule.getOrPut(ruleId) { HashMap() }.getOrPut(type) { HashSet() }.add(c.getInt(2))
                }
            }
        } catch (_: Exception) {
        }
        // Rows read before an exception are kept, so the map may be partial.
        return byRule
    }

    /**
     * Groups tiers per rule. The ORDER BY leaves each list ascending by item_qty_to_buy. A NULL
     * quantity reads as 0.0, and NULL discounts stay null.
     */
    private fun loadBreaks(db: SQLiteDatabase): Map<Int, List<PriceBreak>> {
        val out = HashMap<Int, MutableList<PriceBreak>>()
        try {
            db.rawQuery(
                """
                SELECT rule_id, item_qty_to_buy, discount_per_unit_fixed, discount_per_unit_percent
                FROM price_rule_breaks
                ORDER BY rule_id, item_qty_to_buy
                """.trimIndent(),
                null,
            ).use { c ->
                while (c.moveToNext()) {
                    out.getOrPut(c.getInt(0)) { ArrayList() } += PriceBreak(
                        minQty = c.real(1),
                        fixedOff = c.optionalReal(2),
                        percentOff = c.optionalReal(3),
                    )
                }
            }
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Maps each rule id to the tier ids it excludes, merging duplicates.
     */
    private fun loadExcludedTiers(db: SQLiteDatabase): Map<Int, Set<Int>> {
        val out = HashMap<Int, HashSet<Int>>()
        try {
            db.rawQuery("SELECT rule_id, tier_id FROM price_rule_excluded_tiers", null).use { c ->
                while (c.moveToNext()) out.getOrPut(c.getInt(0)) { HashSet() }.add(c.getInt(1))
            }
        } catch (_: Exception) {
        }
        return out
    }

    /** category_id -> parent_id. */
    fun loadCategoryParents(db: SQLiteDatabase): Map<Int, Int?> = try {
        db.rawQuery("SELECT id, parent_id FROM categories", null).use { c ->
            val out = mutableMapOf<Int, Int?>()
            // A NULL parent_id is stored as null, so a category with no parent still appears as a
            // key.
            while (c.moveToNext()) out[c.getInt(0)] = if (c.isNull(1)) null else c.getInt(1)
            out
        }
    } catch (_: Exception) {
        emptyMap()
    }

    /**
     * Metadata for the given line-item ids (category, tags, manufacturer).
     * Pass null to load everything.
     */
    fun loadItemInfo(db: SQLiteDatabase, itemIds: Collection<Int>? = null): Map<Int, RuleItemInfo> {
        // An empty collection returns at once, since it would otherwise produce "IN ()", which
        // SQLite rejects.
        if (itemIds != null && itemIds.isEmpty()) return emptyMap()
        // Ids are joined as plain integers, so [3, 7] gives "WHERE item_id IN (3,7)". Null adds no
        // filter and loads every item.
        val where = if (itemIds == null) "" else "WHERE item_id IN (${itemIds.joinToString(",")})"
        return try {
            db.rawQuery(
                """
                SELECT item_id, category_id, tag_ids, manufacturer_id, disable_from_price_rules
                FROM items
                $where
                """.trimIndent(),
                null,
            ).use { c ->
                val out = mutableMapOf<Int, RuleItemInfo>()
                while (c.moveToNext()) {
                    val id = c.getInt(0)
                    out[id] = RuleItemInfo(
                        itemId = id,
                        categoryId = if (c.isNull(1)) null else c.getInt(1),
                        tagIds = parseIds(c.getString(2)),
                        manufacturerId = if (c.isNull(3) || c.getInt(3) == 0) null else c.getInt(3),
                        disabledFromRules = c.flag(4, false),
                    )
                }
                out
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    // ----- runtime/environment lookups -----

    /** Resolve the "Discount" product item id, or 0 if none exists. */
    fun discountItemId(db: SQLiteDatabase): Int = try {
        // Matches, after trimming and lowercasing, any of three fixed spellings in product_id,
        // name or item_number. The lowest matching item_id wins. No match, or an error, gives 0.
        db.rawQuery(
            """
            SELECT item_id FROM items
            WHERE LOWER(TRIM(IFNULL(product_id, ''))) IN ('discount', 'خصم', 'الخصم')
               OR LOWER(TRIM(IFNULL(name, ''))) IN ('discount', 'خصم', 'الخصم')
               OR LOWER(TRIM(IFNULL(item_number, ''))) IN ('discount', 'خصم', 'الخصم')
            ORDER BY item_id
            LIMIT 1
            """.trimIndent(),
            null,
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    } catch (_: Exception) {
        0
    }

    fun groupIdForCustomer(db: SQLiteDatabase, personId: Int): Int? = try {
        // A missing customer, a NULL group_id or a group_id of 0 all give null.
        db.rawQuery("SELECT group_id FROM customers WHERE person_id = ?", arrayOf(personId.toString())).use { c ->
            if (c.moveToFirst() && !c.isNull(0) && c.getInt(0) != 0) c.getInt(0) else null
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Counts this customer's sales recorded under this rule since the start of the current day,
     * week or month. Any other limit value, such as "sale", returns 0 without querying.
     */
    fun countFixedOfferUses(db: SQLiteDatabase, ruleId: Int, customerId: Int, limit: String): Int {
        val start = periodStart(limit) ?: return 0
        return try {
            // created_at is compared as text against the periodStart string, so it must be stored
            // in the same sortable "yyyy-MM-ddTHH:mm:ss" form.
            db.rawQuery(
                "SELECT COUNT(*) FROM local_sales WHERE fixed_rule_id = ? AND customer_id = ? AND created_at >= ?",
                arrayOf(ruleId.toString(), customerId.toString(), start),
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        } catch (_: Exception) {
            0
        }
    }

    private fun periodStart(limit: String): String? {
        val c = Calendar.getInstance()
        // Resets the calendar to local midnight of today, which is the "day" period start.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        when (limit) {
            "day" -> Unit
            "week" -> {
                c.firstDayOfWeek = Calendar.MONDAY
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Wednesday=4 gives (4+5)%7=2, so it
                // steps back two days to Monday. Sunday gives 6 and Monday gives 0.
                c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7))
            }
            "month" -> c.set(Calendar.DAY_OF_MONTH, 1)
            else -> return null
        }
        // Formats the start time in local time with a literal T separator.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(c.time)
    }

    /**
     * Date-only string in local time, using US digits.
     */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Uses a space separator, unlike the T used by periodStart.
     */
    fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /** 0=Sunday … 6=Saturday. */
    fun dayOfWeek(): Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1

    // ----- cursor helpers -----

    private fun parseIds(raw: String?): Set<Int> {
        if (raw.isNullOrBlank()) return emptySet()
        // Takes every signed integer run in the text, so "1, 2,2;-5" gives {1, 2, -5}. Runs too
        // large for Int are dropped by toIntOrNull.
        return Regex("-?\\d+").findAll(raw).mapNotNull { it.value.toIntOrNull() }.toSet()
    }

    /**
     * NULL reads as 0.0, so an unset amount or quantity looks like zero.
     */
    private fun android.database.Cursor.real(i: Int): Double =
        if (isNull(i)) 0.0 else getDouble(i)

    /**
     * Keeps NULL as null, so callers can tell "unset" from zero.
     */
    private fun android.database.Cursor.optionalReal(i: Int): Double? =
        if (isNull(i)) null else getDouble(i)

    private fun android.database.Cursor.optionalText(i: Int): String? =
        if (isNull(i)) null else getString(i)

    /**
     * NULL takes the caller's default. Any nonzero integer counts as true.
     */
    private fun android.database.Cursor.flag(i: Int, default: Boolean): Boolean =
        if (isNull(i)) default else getInt(i) != 0
}
