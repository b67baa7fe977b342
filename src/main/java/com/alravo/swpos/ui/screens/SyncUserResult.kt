/*
 * Syncs a single employee by id and reports the outcome.
 */
package com.alravo.swpos.ui.screens

import android.database.sqlite.SQLiteDatabase
import com.alravo.swpos.data.SyncRepository
import com.alravo.swpos.network.VswApi

/**
 * A true result from the repository maps to Ok and false maps to Missing; exceptions propagate to
 * the caller.
 */
suspend fun syncUserResult(api: VswApi, token: String, database: SQLiteDatabase, userId: Int): SettingViewModel.UserSyncResult = if (SyncRepository().syncEmployee(api, token, database, userId)) SettingViewModel.UserSyncResult.Ok else SettingViewModel.UserSyncResult.Missing
