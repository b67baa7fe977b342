/*
 * Turns a content-type function on history rows into one on list indices by resolving each index
 * to its row first.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.SyncHistoryRow

internal class SyncTabContentType(
    private val contentType: (SyncHistoryRow) -> Any?,
    private val items: List<SyncHistoryRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
