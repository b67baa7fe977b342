/*
 * Returns every catalog item by delegating to the view model's loadAllItems.
 */
package com.alravo.swpos.ui.screens

internal suspend fun PosViewModel.loadCatalogItems(): List<ItemRow> {
    return loadAllItems()
}
