/*
 * Reads the price-edit limits for one cart line's item from the readable database through
 * ItemOptionsStore, keyed by the line's itemId.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.ItemOptionsStore
import com.alravo.swpos.data.ItemPriceEditLimits

class LineEditorLimitsLoader(
    private val model: PosViewModel,
    private val line: CartItem,
) {
    fun load(): ItemPriceEditLimits {
        val db = model.dbHelper.getReadableDatabase()
        return ItemOptionsStore.loadPriceEditLimits(db, line.itemId)
    }
}
