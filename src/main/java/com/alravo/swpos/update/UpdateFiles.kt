/*
 * Version comparison and the cache file an update is downloaded to.
 */
package com.alravo.swpos.update

import android.content.Context
import java.io.File

/** Compares dotted versions part by part as numbers; "1.10.0" is newer than "1.9.1", "2.0" equals "2.0.0". */
fun isRemoteVersionNewer(remote: String, current: String): Boolean {
    val r = remote.trim().removePrefix("v").split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val c = current.trim().removePrefix("v").split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(r.size, c.size)) {
        val a = r.getOrElse(i) { 0 }
        val b = c.getOrElse(i) { 0 }
        if (a != b) return a > b
    }
    return false
}

fun updateApkFile(context: Context, version: String): File =
    File(context.cacheDir, "updates/swpos-${version.replace(Regex("[^0-9A-Za-z._-]"), "_")}.apk")
