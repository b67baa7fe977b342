/*
 * Loads the modifier groups of the given item from the options store, looked up by its item id.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.ItemModifierGroupRow
import com.alravo.swpos.data.ItemOptionsStore

internal suspend fun PosViewModel.loadItemModifierGroups(item: ItemRow): List<ItemModifierGroupRow> {
    return ItemOptionsStore.loadModifierGroups(dbHelper.readableDatabase, item.itemId)
}
