/*
 * Syncs all employees and reports the outcome as a user-sync result.
 */
package com.alravo.swpos.ui.screens

import android.database.sqlite.SQLiteDatabase
import com.alravo.swpos.data.SyncRepository
import com.alravo.swpos.network.VswApi

suspend fun syncAllUsersResult(api: VswApi, token: String, database: SQLiteDatabase): SettingViewModel.UserSyncResult {
    // Failures surface only as exceptions; when the call returns, the result is always Ok.
    SyncRepository().syncEmployees(api, token, database)
    return SettingViewModel.UserSyncResult.Ok
}
