/*
 * Refreshes register status by first syncing pending local changes when both subdomain and API key
 * are set, then loading the status and, if a register id is stored, applying it to the local
 * database before returning it.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.RegisterSessionStore
import com.alravo.swpos.network.RegisterStatusDto
import com.alravo.swpos.network.RetrofitFactory

suspend fun ClosingViewModel.refreshStatus(): RegisterStatusDto {
    val subdomain = apiConfigStore.getSubdomain()
    val apiKey = apiConfigStore.getApiKey()
    // Push pending local changes first when the API is configured.
    if (subdomain != null && !apiKey.isNullOrBlank()) {
        val api = RetrofitFactory.create(subdomain)
        val db = dbHelper.writableDatabase
        RegisterSessionStore.syncAll(
            api,
            apiKey,
            db,
            RetrofitFactory.v1SalesUrl(subdomain),
        )
    }
    // Runs even when the sync was skipped, so an unconfigured API still reaches loadStatus.
    val status = loadStatus()
    val registerId = sessionStore.getRegisterId()
    if (registerId != null) {
        val db = dbHelper.writableDatabase
        RegisterSessionStore.applyServerStatus(db, registerId, status)
    }
    return status
}
