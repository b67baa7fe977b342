/*
 * Runs the automatic backup as a WorkManager job, kept on an hourly unique periodic schedule plus
 * an optional immediate one-shot, both of which share the same doWork. The enabled preference is
 * read both when scheduling and again at run time, so a run queued before disabling still does
 * nothing. enable, disable and syncSchedule are the entry points that change the schedule, and
 * hourlyRequest builds the periodic request they share.
 */
package com.alravo.swpos.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.AutoBackup
import com.alravo.swpos.data.PublicDownload
import com.alravo.swpos.util.AppErrorLog
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the automatic backup; skipped when it is disabled or the backup location isn't writable.
 * Failures are retried up to three attempts.
 */
class AutoBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = AppPreferencesStore(applicationContext)
        // A disabled backup counts as success, so WorkManager neither retries nor records a
        // failure.
        if (!prefs.isAutoBackupEnabled()) return Result.success()
        if (!PublicDownload.canWriteAutoBackup(applicationContext)) {
            AppErrorLog.app("Auto backup skipped", "storage permission missing")
            return Result.success()
        }
        return try {
            withContext(Dispatchers.IO) {
                AutoBackup.run(applicationContext)
            }
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppErrorLog.app("Auto backup failed", e.stackTraceToString())
            // runAttemptCount starts at 0: runs 0, 1 and 2 request a retry, and the run with count
            // 3 returns success to end the retries.
            if (runAttemptCount < 3) Result.retry() else Result.success()
        }
    }

    companion object {
        const val UNIQUE_PERIODIC = "auto_backup"
        const val UNIQUE_NOW = "auto_backup_now"

        /** Reconciles the schedule with the preference without resetting the periodic phase. */
        fun syncSchedule(context: Context) {
            val ctx = context.applicationContext
            val wm = WorkManager.getInstance(ctx)
            if (!AppPreferencesStore(ctx).isAutoBackupEnabled()) {
                wm.cancelUniqueWork(UNIQUE_PERIODIC)
                return
            }
            val request = hourlyRequest()
            // KEEP leaves an existing periodic job and its next due time untouched; a new job is
            // added only if none exists.
            wm.enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        /** Enqueues the hourly periodic run plus an immediate run. */
        fun enable(context: Context) {
            val ctx = context.applicationContext
            val request = hourlyRequest()
            // UPDATE swaps in the new request while keeping the current enqueue time. The one-shot
            // after it then runs the first backup without waiting up to an hour.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
            enqueueNow(ctx)
        }

        fun disable(context: Context) {
            val ctx = context.applicationContext
            WorkManager.getInstance(ctx).apply {
                cancelUniqueWork(UNIQUE_PERIODIC)
                cancelUniqueWork(UNIQUE_NOW)
            }
        }

        /**
         * Runs once per hour, within the last 15 minutes of each hour-long window.
         */
        private fun hourlyRequest(): PeriodicWorkRequest =
            PeriodicWorkRequestBuilder<AutoBackupWorker>(1, TimeUnit.HOURS, 15, TimeUnit.MINUTES)
                .build()

        private fun enqueueNow(context: Context) {
            val now = OneTimeWorkRequestBuilder<AutoBackupWorker>().build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_NOW,
                ExistingWorkPolicy.REPLACE,
                now,
            )
        }
    }
}
