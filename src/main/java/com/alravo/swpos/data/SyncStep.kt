/*
 * Pairs a step label, shown in progress callbacks, with the suspend action that performs that sync
 * step.
 */
package com.alravo.swpos.data

import android.database.sqlite.SQLiteDatabase
import com.alravo.swpos.network.VswApi

internal data class SyncStep(
    val label: String,
    val run: suspend (
        repository: SyncRepository,
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        locationId: Int?,
    ) -> Unit,
)
