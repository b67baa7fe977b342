/*
 * Registers the push token through PosPushTokens as a one-shot WorkManager job that waits for a
 * network and retries with exponential backoff. The Result from PosPushTokens is passed straight
 * back to WorkManager.
 */
package com.alravo.swpos.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alravo.swpos.pager.PosPushTokens
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Registers the push token in the background; failures are retried by WorkManager.
 */
class PosPushTokenWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            PosPushTokens.perform(applicationContext)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error asks for a retry, with no attempt limit in this worker; the delays
            // follow the backoff set in enqueue.
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_NAME = "pos_push_token"

        fun enqueue(context: Context) {
            // The retry delay starts at 30 seconds and doubles on each retry.
            val request = OneTimeWorkRequestBuilder<PosPushTokenWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE chains this run after a pending one, or replaces a chain whose
            // earlier work failed or was cancelled.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}
