/*
 * Pushes locally saved sales and the offline register queue (opens, drawer changes, closes) to the
 * server. It runs as a WorkManager job on a 15-minute periodic schedule and as an immediate
 * one-shot, both waiting for a connected network, like CustomerSyncWorker. Each run hands the
 * whole queue to RegisterSessionStore.syncAll, which keeps sales and register work in shift order.
 */
package com.alravo.swpos.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.RegisterSessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.util.AppErrorLog
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Syncs locally pending sales and register work to the server.
 */
class SalesSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val apiConfig = ApiConfigStore(applicationContext)
        // Not configured: nothing to sync against, so the run ends as success.
        val subdomain = apiConfig.getSubdomain() ?: return Result.success()
        val apiKey = apiConfig.getApiKey() ?: return Result.success()
        val db = SwposDbHelper.getInstance(applicationContext).writableDatabase
        try {
            // The periodic job and the one-shot may start together: one run at a time, so the
            // second reads the queue the first has left and no sale is sent twice.
            runLock.withLock {
                RegisterSessionStore.syncAll(
                    RetrofitFactory.create(subdomain),
                    apiKey,
                    db,
                    RetrofitFactory.v1SalesUrl(subdomain),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Offline or server error: whatever is still pending is retried on the next cycle.
            AppErrorLog.app("Sales sync failed", e.message ?: e.javaClass.simpleName)
        }
        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "sales_sync"
        const val UNIQUE_ONE_SHOT = "sales_sync_now"
        private val runLock = Mutex()

        fun enqueue(context: Context) {
            val request = PeriodicWorkRequestBuilder<SalesSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(connected())
                .build()
            // KEEP leaves an already scheduled job and its timing untouched.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Runs the sync once as soon as the network is connected. */
        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<SalesSyncWorker>()
                .setConstraints(connected())
                .build()
            // REPLACE collapses rapid calls into a single queued run.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_ONE_SHOT,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        private fun connected(): Constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    }
}
