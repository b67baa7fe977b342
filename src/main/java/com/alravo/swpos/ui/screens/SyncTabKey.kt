/*
 * Turns a key function on history rows into one on lazy-list indices by looking up the row first.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.SyncHistoryRow

internal class SyncTabKey(private val key: (SyncHistoryRow) -> Any, private val items: List<SyncHistoryRow>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
