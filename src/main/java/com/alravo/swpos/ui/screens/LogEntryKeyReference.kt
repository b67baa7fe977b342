/*
 * Resolves an index to a key by fetching items[index] and passing it to key, and an out-of-range
 * index throws.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.util.AppErrorLogEntry

class LogEntryKeyReference(
    private val key: Function1<AppErrorLogEntry, Any>,
    private val items: List<AppErrorLogEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
