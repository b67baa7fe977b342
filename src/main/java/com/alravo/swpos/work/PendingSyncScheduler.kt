/*
 * Starts immediate one-shot syncs of sales and customers, each waiting for the network, using the
 * application context.
 */
package com.alravo.swpos.work

import android.content.Context

/**
 * Centralized scheduling for locally saved, unsynced data.
 */
object PendingSyncScheduler {

    fun enqueueOnReconnect(context: Context) {
        val appContext = context.applicationContext
        SalesSyncWorker.enqueueNow(appContext)
        CustomerSyncWorker.enqueueNow(appContext)
    }
}
