/*
 * Writes one rolling automatic backup: an encrypted database snapshot saved to Download/swbk as
 * swpos-auto-<yyyyMMdd-HHmmss>.sw. PublicDownload prunes after each save and deletes what
 * olderThanKeep returns, so only the newest KEEP backups stay.
 */
package com.alravo.swpos.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AutoBackup {
    /** A day of hourly backups. */
    const val KEEP = 24

    /** Blocking; the worker calls it on the IO dispatcher. Failures are thrown to the worker. */
    fun run(context: Context) {
        val db = SwposDbHelper.getInstance(context).readableDatabase
        val bytes = DatabaseBackup.exportEncrypted(db)
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        PublicDownload.saveAutoBackup(context, "swpos-auto-$stamp.sw", bytes)
    }

    /** The entries past the newest [KEEP] of a newest-first list: those to delete. */
    fun <T> olderThanKeep(newestFirst: List<T>): List<T> = newestFirst.drop(KEEP)
}
