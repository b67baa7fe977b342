/*
 * Loads the variations of the given item from the options store, looked up by its item id.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.ItemOptionsStore
import com.alravo.swpos.data.ItemVariationRow

internal suspend fun PosViewModel.loadItemVariations(item: ItemRow): List<ItemVariationRow> {
    return ItemOptionsStore.loadVariations(dbHelper.readableDatabase, item.itemId)
}
