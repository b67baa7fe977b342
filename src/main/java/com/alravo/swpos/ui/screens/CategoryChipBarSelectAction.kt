/*
 * Click callback bound to one category row that reports that row's id to onCategorySelected when
 * invoked.
 */
package com.alravo.swpos.ui.screens

internal class CategoryChipBarSelectAction(
    private val onCategorySelected: (Int?) -> Unit,
    private val category: CategoryChipRow,
) : () -> Unit {
    override fun invoke() { onCategorySelected(category.id) }
}
