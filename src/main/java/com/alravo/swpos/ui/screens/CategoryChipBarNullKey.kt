/*
 * Maps every category row to null, whatever the row holds.
 */
package com.alravo.swpos.ui.screens

internal object CategoryChipBarNullKey : (CategoryChipRow) -> Any? {
    override fun invoke(item: CategoryChipRow): Any? = null
}
