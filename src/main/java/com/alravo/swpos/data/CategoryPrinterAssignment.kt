/*
 * Links a category, by id and name, to an optional printer id.
 */
package com.alravo.swpos.data

data class CategoryPrinterAssignment(
    val categoryId: Int,
    val categoryName: String,
    val printerId: Long?,
)
