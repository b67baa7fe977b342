/*
 * Loads the modifier groups set up for a cart line's item by querying ItemOptionsStore with the
 * line's itemId on the readable database.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.ItemModifierGroupRow
import com.alravo.swpos.data.ItemOptionsStore

class LineEditorModifiersLoader(
    private val model: PosViewModel,
    private val line: CartItem,
) {
    fun load(): List<ItemModifierGroupRow> {
        val db = model.dbHelper.getReadableDatabase()
        return ItemOptionsStore.loadModifierGroups(db, line.itemId)
    }
}
