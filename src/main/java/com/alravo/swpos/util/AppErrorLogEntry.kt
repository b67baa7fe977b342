/*
 * One logged error: id, timestamp text, source tag, message and optional detail.
 */
package com.alravo.swpos.util

data class AppErrorLogEntry(
    val id: Long,
    val createdAt: String,
    val source: String,
    val message: String,
    val detail: String? = null,
)
