/*
 * Renders one lazy list row: it looks up the entry at the given index in items and draws that
 * entry with ErrorLogCard.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alravo.swpos.util.AppErrorLogEntry

class LogEntryItemContent(private val items: List<AppErrorLogEntry>) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        ErrorLogCard(entry = entry)
    }
}
