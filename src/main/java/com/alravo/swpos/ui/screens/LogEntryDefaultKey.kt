/*
 * Maps any error log entry to null, and the entry itself is never inspected.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.util.AppErrorLogEntry

object LogEntryDefaultKey : Function1<AppErrorLogEntry, Any?> {
    override fun invoke(entry: AppErrorLogEntry): Any? = null
}
