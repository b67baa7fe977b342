/*
 * Holds one quick-pay entry: numeric id, display name and item number.
 */
package com.alravo.swpos.data

data class QuickPayItem(
    val itemId: Int,
    val name: String,
    val itemNumber: String,
)
