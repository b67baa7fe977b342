/*
 * Maps an index to a content type by fetching items[index] and passing it to contentType, then
 * returning that result, and an out-of-range index throws.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.util.AppErrorLogEntry

class LogEntryContentTypeReference(
    private val contentType: Function1<AppErrorLogEntry, Any?>,
    private val items: List<AppErrorLogEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
