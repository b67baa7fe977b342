/*
 * Pushes locally saved customer changes to the server through the API. It runs as a WorkManager
 * job on a 15-minute periodic schedule and as an immediate one-shot, and both wait for a connected
 * network. Each run reads the API settings, builds a service for the subdomain and walks the
 * pending change ids one by one.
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
import com.alravo.swpos.data.LocalCustomerRepository
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.RetrofitFactory
import java.util.concurrent.TimeUnit

/**
 * Syncs locally pending customer changes to the server.
 */
class CustomerSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val apiConfig = ApiConfigStore(applicationContext)
        // With no subdomain or API key there is nothing to sync against, so the run ends as
        // success rather than retrying.
        val subdomain = apiConfig.getSubdomain() ?: return Result.success()
        val apiKey = apiConfig.getApiKey() ?: return Result.success()
        val apiService = RetrofitFactory.create(subdomain)
        val db = SwposDbHelper.getInstance(applicationContext).writableDatabase
        val repo = LocalCustomerRepository()
        for (localId in repo.getPendingChangeIds(db)) {
            // Each change is tried on its own, so one that throws doesn't stop the remaining ids.
            try {
                repo.trySyncChange(localId, apiService, apiKey, db)
            } catch (e: Exception) {
                // Offline or server error: retried on the next cycle.
            }
        }
        // Always success, even when every change failed; the next periodic or one-shot run tries
        // the pending ids again.
        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "customer_sync"
        const val UNIQUE_ONE_SHOT = "customer_sync_now"

        fun enqueue(context: Context) {
            // 15 minutes is the shortest periodic interval WorkManager accepts.
            val request = PeriodicWorkRequestBuilder<CustomerSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // KEEP makes repeated calls harmless, because an already scheduled job keeps its
            // timing.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Runs the sync once as soon as the network is connected. */
        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<CustomerSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // REPLACE cancels a one-shot that is still queued and enqueues this one, so rapid
            // calls collapse into a single run.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_ONE_SHOT,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
