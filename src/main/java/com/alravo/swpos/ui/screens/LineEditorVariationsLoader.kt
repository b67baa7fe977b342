/*
 * Loads the variation rows for a cart line's item, fetching the readable database on each call and
 * querying ItemOptionsStore by itemId.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.ItemOptionsStore
import com.alravo.swpos.data.ItemVariationRow

class LineEditorVariationsLoader(
    private val model: PosViewModel,
    private val line: CartItem,
) {
    fun load(): List<ItemVariationRow> {
        val db = model.dbHelper.getReadableDatabase()
        return ItemOptionsStore.loadVariations(db, line.itemId)
    }
}
