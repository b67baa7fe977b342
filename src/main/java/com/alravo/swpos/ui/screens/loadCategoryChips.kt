/*
 * Returns the category chips by delegating to the view model's loadCatalogCategories.
 */
package com.alravo.swpos.ui.screens

internal suspend fun PosViewModel.loadCategoryChips(): List<CategoryChipRow> {
    return loadCatalogCategories()
}
