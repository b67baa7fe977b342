/*
 * Calls QuickPayItemStore.ensure on the writable database and returns its result.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.QuickPayItemStore

internal suspend fun QuickSalesViewModel.ensureQuickPayItem() = QuickPayItemStore.ensure(dbHelper.writableDatabase)
