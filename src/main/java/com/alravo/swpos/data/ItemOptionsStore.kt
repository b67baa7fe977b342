/*
 * Reads an item's price-edit limits, variations and modifier groups from SQLite, and turns stored
 * variation and modifier option ids back into display text. Each function takes an open database
 * from the caller, only reads, and closes every cursor it opens through use. Loading modifier
 * groups takes two queries: options are first bucketed by modifier id, then each group row takes
 * its bucket.
 */
package com.alravo.swpos.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

object ItemOptionsStore {

    /**
     * Any exception is caught and becomes both bounds null, as does a missing item row, so callers
     * always get a value from here.
     */
    fun loadPriceEditLimits(db: SQLiteDatabase, itemId: Int): ItemPriceEditLimits {
        return try {
            db.rawQuery(
                """
                SELECT min_edit_price, max_edit_price
                FROM items
                WHERE item_id = ?
                """.trimIndent(),
                arrayOf(itemId.toString())
            ).use { c ->
                if (!c.moveToFirst()) return ItemPriceEditLimits(null, null)
                ItemPriceEditLimits(
                    min = c.positiveOrNull(0),
                    max = c.positiveOrNull(1)
                )
            }
        } catch (_: Exception) {
            ItemPriceEditLimits(null, null)
        }
    }

    /**
     * SQL NULL and any value of zero or below become null, so 12.5 stays 12.5 while 0.0 and -3.0
     * both mean no limit.
     */
    private fun Cursor.positiveOrNull(index: Int): Double? {
        if (isNull(index)) return null
        return getDouble(index).takeIf { it > 0.0 }
    }

    /**
     * Unlike the price limits, query errors propagate here; rows come back sorted by name ignoring
     * case, with null names and item numbers turned into empty strings.
     */
    fun loadVariations(db: SQLiteDatabase, itemId: Int): List<ItemVariationRow> {
        return db.rawQuery(
            """
            SELECT variation_id, name, item_number, unit_price, main_image
            FROM item_variations
            WHERE item_id = ?
            ORDER BY name COLLATE NOCASE
            """.trimIndent(),
            arrayOf(itemId.toString())
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // getColumnIndex returns -1 for a column the cursor lacks, and that case
                    // leaves image null.
                    val imgIdx = c.getColumnIndex("main_image")
                    add(
                        ItemVariationRow(
                            variationId = c.getInt(0),
                            name = c.getString(1) ?: "",
                            itemNumber = c.getString(2) ?: "",
                            unitPrice = c.getDouble(3),
                            image = if (imgIdx >= 0) {
                                // A blank image string counts as no image.
                                c.getString(imgIdx)?.takeIf { it.isNotBlank() }
                            } else null
                        )
                    )
                }
            }
        }
    }

    /**
     * Options are read first so each group takes its list from the map in one pass; a group with
     * no options gets an empty list, and options whose modifier_id matches no group are dropped.
     */
    fun loadModifierGroups(db: SQLiteDatabase, itemId: Int): List<ItemModifierGroupRow> {
        val optionsByModifier = db.rawQuery(
            """
            SELECT modifier_id, id, name, unit_price
            FROM item_modifier_options
            WHERE item_id = ?
            ORDER BY name COLLATE NOCASE
            """.trimIndent(),
            arrayOf(itemId.toString())
        ).use { c ->
            val m = mutableMapOf<Int, MutableList<ItemModifierOptionRow>>()
            while (c.moveToNext()) {
                val modifierId = c.getInt(0)
                // getOrPut keeps the query's name order within each modifier's list.
                m.getOrPut(modifierId) { mutableListOf() }.add(
                    ItemModifierOptionRow(
                        id = c.getInt(1),
                        modifierId = modifierId,
                        name = c.getString(2) ?: "",
                        unitPrice = c.getDouble(3)
                    )
                )
            }
            m
        }
        return db.rawQuery(
            """
            SELECT id, name
            FROM item_modifiers
            WHERE item_id = ?
            ORDER BY name COLLATE NOCASE
            """.trimIndent(),
            arrayOf(itemId.toString())
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val groupId = c.getInt(0)
                    add(
                        ItemModifierGroupRow(
                            id = groupId,
                            name = c.getString(1) ?: "",
                            options = optionsByModifier[groupId] ?: emptyList()
                        )
                    )
                }
            }
        }
    }

    /**
     * Takes only the name from variationInfo, so it is null for a null, non-positive or unknown
     * id.
     */
    fun variationName(db: SQLiteDatabase, variationId: Int?): String? =
        variationInfo(db, variationId)?.first

    /**
     * Gives (name, item number) with blank values as null; a null or non-positive id returns null
     * without querying, as does an id with no row.
     */
    fun variationInfo(db: SQLiteDatabase, variationId: Int?): Pair<String?, String?>? {
        if (variationId == null || variationId <= 0) return null
        return db.rawQuery(
            """
            SELECT name, item_number FROM item_variations
            WHERE variation_id = ?
            """.trimIndent(),
            arrayOf(variationId.toString())
        ).use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.takeIf { it.isNotBlank() } to
                    c.getString(1)?.takeIf { it.isNotBlank() }
            } else null
        }
    }

    /**
     * Joins the per-group lines with a middle dot and applies no item filter, e.g. "Milk: Skim,
     * Oat · Size: Large".
     */
    fun modifierNames(db: SQLiteDatabase, optionIds: List<Int>): String =
        modifierLines(db, itemId = null, optionIds = optionIds).joinToString(" · ")

    /** One display line per modifier group, e.g. "Milk: Skim, Oat". */
    fun modifierLines(db: SQLiteDatabase, itemId: Int?, optionIds: List<Int>): List<String> {
        if (optionIds.isEmpty()) return emptyList()
        // One ? per id, so ids [3, 7] give "?,?"; a repeated id still matches its option row only
        // once, because IN is a set test.
        val placeholders = optionIds.joinToString(",") { "?" }
        val itemFilter = if (itemId != null && itemId > 0) {
            "AND o.item_id = ?"
        } else {
            ""
        }
        // Arguments must follow placeholder order: the option ids fill the IN list first, then the
        // item id fills the trailing filter.
        val args = buildList {
            addAll(optionIds.map { it.toString() })
            if (itemId != null && itemId > 0) add(itemId.toString())
        }
        // The LEFT JOIN keeps options with no matching group row; their group name comes back null
        // and becomes blank.
        val sql = """
            SELECT m.name, o.name
            FROM item_modifier_options o
            LEFT JOIN item_modifiers m
                ON m.id = o.modifier_id AND m.item_id = o.item_id
            WHERE o.id IN ($placeholders) $itemFilter
            ORDER BY m.name COLLATE NOCASE, o.name COLLATE NOCASE
            """.trimIndent()
        // LinkedHashMap keeps the SQL sort, so groups appear by name and options by name within
        // each group.
        val grouped = LinkedHashMap<String, MutableList<String>>()
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                val groupName = c.getString(0)?.trim().orEmpty()
                val optName = c.getString(1)?.trim().orEmpty()
                // Options with blank names are skipped, so a group whose options are all blank
                // gets no line.
                if (optName.isBlank()) continue
                grouped.getOrPut(groupName) { mutableListOf() }.add(optName)
            }
        }
        return grouped.map { (groupName, options) ->
            val values = options.joinToString(", ")
            // Options without a group name print with no prefix, e.g. "Skim, Oat".
            if (groupName.isNotBlank()) "$groupName: $values" else values
        }
    }
}
