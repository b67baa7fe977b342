/*
 * Keeps a searchable item catalog for the screen as a StateFlow, reading it from the local SQLite
 * database off the main thread. A query change stores the new text first, then loadItems runs
 * queryItems on the IO dispatcher. queryItems fetches up to CATALOG_LIMIT item rows, then makes
 * one more query to fill in each row's variation names and parsed attribute labels. Results are
 * applied only if the search text still matches, so a slow older search never overwrites a newer
 * one.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.ItemVariationAttributeDto
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * البحث يستهدف الاسم و item_number و product_id فقط، عبر LIKE ? ESCAPE مع نمط `%...%` مُهرَّب.
 * الفئة: ‎`LEFT JOIN categories` بـ category_id المخزّن في الصف؛ المفقود أو 0 ⇒ ‎null فقط.
 */
class ItemsViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper = SwposDbHelper.getInstance(application)
    private val gson = Gson()
    private val attributeListType = object : TypeToken<List<ItemVariationAttributeDto>>() {}.type

    /**
     * Only this class writes this flow; the UI observes the read-only uiState view of it.
     */
    private val _uiState = MutableStateFlow(ItemsUiState())
    val uiState: StateFlow<ItemsUiState> = _uiState.asStateFlow()

    init {
        // The initial load uses the default query from ItemsUiState and is the only call that
        // shows the loading flag.
        loadItems(_uiState.value.searchQuery, isInitial = true)
    }

    fun onSearchQueryChange(query: String) {
        // The query is stored before loading starts, so the staleness check in loadItems compares
        // against this newest value.
        _uiState.update { it.copy(searchQuery = query) }
        loadItems(query, isInitial = false)
    }

    /**
     * Each call starts its own coroutine without cancelling earlier ones, so several searches may
     * run at once; the final query check decides which result lands.
     */
    private fun loadItems(query: String, isInitial: Boolean) {
        viewModelScope.launch {
            if (isInitial) {
                _uiState.update { it.copy(isLoading = true) }
            }
            val items = withContext(Dispatchers.IO) {
                // The query is trimmed only for the SQL; the untrimmed text is kept for the
                // staleness comparison, which must match the stored searchQuery exactly.
                queryItems(query.trim())
            }
            // Drop results of a query that has since been replaced.
            if (_uiState.value.searchQuery == query) {
                _uiState.update { it.copy(items = items, isLoading = false) }
            }
        }
    }

    private fun queryItems(query: String): List<ItemDisplayRow> {
        val normalizedQuery = query.trim()
        // A blank query gives null, which drops the WHERE clause and lists the whole catalog;
        // otherwise "ab" becomes "%ab%" for substring matching.
        val searchPattern = normalizedQuery.takeIf { it.isNotBlank() }?.let { "%${escapeLike(it)}%" }

        val sql = buildString {
            appendLine("SELECT i.item_id, i.name, i.item_number, i.product_id, i.quantity,")
            appendLine("       i.unit_price, i.description,")
            appendLine("       CASE")
            // A category_id of 0 is treated like a missing category, so such rows get a null
            // category name even if a categories row with id 0 exists.
            appendLine("           WHEN i.category_id IS NULL OR i.category_id = 0 THEN NULL")
            appendLine("           ELSE c.name")
            appendLine("       END AS category_name")
            appendLine("FROM items i")
            // There is no trailing newline here; the appendLine calls below supply it whether or
            // not the WHERE block is added.
            append("LEFT JOIN categories c ON c.id = i.category_id")
            if (searchPattern != null) {
                appendLine()
                // The backslash named in ESCAPE matches the one escapeLike inserts, so a % or _
                // typed by the user is matched as a literal character.
                appendLine("WHERE i.name LIKE ? ESCAPE '\\'")
                appendLine("   OR i.item_number LIKE ? ESCAPE '\\'")
                append("   OR i.product_id LIKE ? ESCAPE '\\'")
            }
            appendLine()
            append("ORDER BY i.name COLLATE NOCASE ASC")
            // Caps the result at CATALOG_LIMIT rows, which also bounds the number of placeholders
            // later passed to loadVariationExtras.
            append("\nLIMIT $CATALOG_LIMIT")
        }

        val selectionArgs = searchPattern?.let {
            // One copy of the pattern is bound per LIKE placeholder, in the order name,
            // item_number, product_id.
            arrayOf(it, it, it)
        } ?: emptyArray()

        // use closes the cursor even if reading a column throws.
        val rows = dbHelper.readableDatabase.rawQuery(sql, selectionArgs).use { cursor ->
            val list = mutableListOf<ItemDisplayRow>()
            val itemIdIndex = cursor.getColumnIndexOrThrow("item_id")
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            val itemNumberIndex = cursor.getColumnIndexOrThrow("item_number")
            val productIdIndex = cursor.getColumnIndexOrThrow("product_id")
            val quantityIndex = cursor.getColumnIndexOrThrow("quantity")
            val unitPriceIndex = cursor.getColumnIndexOrThrow("unit_price")
            val descriptionIndex = cursor.getColumnIndexOrThrow("description")
            val categoryNameIndex = cursor.getColumnIndexOrThrow("category_name")
            while (cursor.moveToNext()) {
                list.add(
                    ItemDisplayRow(
                        itemId = cursor.getInt(itemIdIndex),
                        name = cursor.getString(nameIndex).orEmpty(),
                        itemNumber = cursor.getString(itemNumberIndex).orEmpty(),
                        productId = cursor.getString(productIdIndex).orEmpty(),
                        quantity = if (cursor.isNull(quantityIndex)) "" else formatQuantity(cursor.getDouble(quantityIndex)),
                        variations = "",
                        attributes = "",
                        unitPrice = cursor.getDouble(unitPriceIndex),
                        description = cursor.getString(descriptionIndex).orEmpty(),
                        categoryName = if (cursor.isNull(categoryNameIndex)) {
                            null
                        } else {
                            // A blank category name is reported as null, the same as having no
                            // category.
                            cursor.getString(categoryNameIndex)?.takeIf { it.isNotBlank() }
                        },
                    ),
                )
            }
            list
        }

        // Nothing matched, so the second query is skipped.
        if (rows.isEmpty()) return rows

        // Variation data comes from a separate query over the fetched ids rather than from a join,
        // so each item stays one row and the LIMIT counts items, not variations.
        val variationExtras = loadVariationExtras(rows.map { it.itemId })
        return rows.map { row ->
            val extras = variationExtras[row.itemId]
            row.copy(
                variations = extras?.variations.orEmpty(),
                attributes = extras?.attributes.orEmpty(),
            )
        }
    }

    /**
     * Returns an entry for every requested id, with empty strings when an item has no variations
     * or attributes.
     */
    private fun loadVariationExtras(itemIds: List<Int>): Map<Int, VariationExtras> {
        if (itemIds.isEmpty()) return emptyMap()
        val placeholders = itemIds.joinToString(",") { "?" }
        val sql =
            """
            SELECT item_id, name, attributes
            FROM item_variations
            WHERE item_id IN ($placeholders)
            ORDER BY name COLLATE NOCASE
            """.trimIndent()

        // mutableSetOf keeps insertion order, so names come out in the query's case-insensitive
        // alphabetical order, and a name repeated across variations appears once.
        val variationsByItem = mutableMapOf<Int, MutableSet<String>>()
        val attributesByItem = mutableMapOf<Int, MutableSet<String>>()

        dbHelper.readableDatabase.rawQuery(sql, itemIds.map { it.toString() }.toTypedArray()).use { cursor ->
            val itemIdIndex = cursor.getColumnIndexOrThrow("item_id")
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            // getColumnIndex returns -1 instead of throwing, so a table without an attributes
            // column simply yields no attributes.
            val attributesIndex = cursor.getColumnIndex("attributes")
            while (cursor.moveToNext()) {
                val itemId = cursor.getInt(itemIdIndex)
                val variationName = cursor.getString(nameIndex)?.trim().orEmpty()
                if (variationName.isNotBlank()) {
                    variationsByItem.getOrPut(itemId) { mutableSetOf() }.add(variationName)
                }
                if (attributesIndex >= 0 && !cursor.isNull(attributesIndex)) {
                    parseAttributes(cursor.getString(attributesIndex)).forEach { attr ->
                        attributesByItem.getOrPut(itemId) { mutableSetOf() }.add(attr)
                    }
                }
            }
        }

        // For example, variations "Large" and "Small" with attributes Size L and Size S give
        // "Large, Small" and "Size: L, Size: S".
        return itemIds.associateWith { itemId ->
            VariationExtras(
                variations = variationsByItem[itemId]?.joinToString(", ").orEmpty(),
                attributes = attributesByItem[itemId]?.joinToString(", ").orEmpty(),
            )
        }
    }

    /**
     * Turns a JSON array of name/value objects into display labels; blank or malformed input
     * yields an empty list instead of failing the whole load.
     */
    private fun parseAttributes(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val attrs: List<ItemVariationAttributeDto> =
                gson.fromJson<List<ItemVariationAttributeDto>>(raw, attributeListType) ?: emptyList()
            attrs.mapNotNull { attr ->
                val name = attr.name?.trim().orEmpty()
                val value = attr.value?.trim().orEmpty()
                when {
                    // For {"name":"Color","value":"Red"} this gives "Color: Red"; with only a
                    // value it gives "Red", with only a name "Color", and an entry with both blank
                    // is dropped.
                    name.isNotBlank() && value.isNotBlank() -> "$name: $value"
                    value.isNotBlank() -> value
                    name.isNotBlank() -> name
                    else -> null
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Whole amounts are shown without decimals and others with at most four, e.g. 3.00000001 gives
     * "3", 2.5 gives "2.5" and 0.12345 gives "0.1235".
     */
    private fun formatQuantity(value: Double): String {
        val rounded = value.roundToLong()
        return if (abs(value - rounded) < 1e-7) {
            rounded.toString()
        } else {
            // Locale.US fixes the decimal separator as '.', which trimEnd('.') relies on; zeros
            // are trimmed first, so "2.5000" becomes "2.5".
            String.format(Locale.US, "%.4f", value).trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Backslashes are doubled first so the escapes added for % and _ are not doubled themselves;
     * "50%_x" becomes "50\%\_x".
     */
    private fun escapeLike(raw: String): String {
        return raw
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
    }

    private companion object {
        @Deprecated("Fixed row limit of the items catalog query.")
        const val CATALOG_LIMIT = 200
    }

    /**
     * Holds per-item comma-joined variation names and attribute labels, which are empty when the
     * item has none.
     */
    private data class VariationExtras(
        val variations: String,
        val attributes: String,
    )
}
