/*
 * Runs the catalog sync as an ordered list of labeled steps, recording progress in a sync-history
 * run so an interrupted sync can resume at a step index. Restaurant steps are appended when the
 * database marks the store as a restaurant, and the list is rebuilt right after the Settings step.
 * Callbacks report each step start, completed count and current total; failures other than
 * cancellation mark the run failed and are rethrown.
 */
package com.alravo.swpos.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.util.CurrencyFormat
import java.util.concurrent.CancellationException

class SyncRunner(
    private val repository: SyncRepository = SyncRepository(),
    private val historyRepository: SyncHistoryRepository = SyncHistoryRepository(),
) {
    companion object {
        const val STEP_COUNT = 11
        const val CATALOG_STEP_COUNT = 11
        const val RESTAURANT_STEP_COUNT = 16

        val initialLabel: String
            get() = catalogSteps().first().label

        /** Shows the restaurant step total once the count passes the catalog steps. */
        fun displayedStepTotal(stepsCompleted: Int): Int {
            // For example, 12 completed steps shows a total of 16, while 11 still shows 11.
            return if (stepsCompleted > CATALOG_STEP_COUNT) RESTAURANT_STEP_COUNT else CATALOG_STEP_COUNT
        }
    }

    suspend fun runFrom(
        startIndex: Int,
        api: VswApi,
        apiKey: String,
        db: SQLiteDatabase,
        context: Context,
        locationId: Int? = null,
        onStepStarted: (Int, String) -> Unit,
        onStepSucceeded: (Int) -> Unit,
        onStepCount: (Int) -> Unit = {},
    ) {
        // Index 0 always opens a new history run; a later index reuses the latest run, or opens a
        // new one when that returns null.
        val syncRunId = if (startIndex == 0) {
            historyRepository.startNewRun(db)
        } else {
            historyRepository.resumeLatestRun(db) ?: historyRepository.startNewRun(db)
        }
        val restaurantCatalogSync = RestaurantCatalogSync()
        val steps = catalogSteps()
        // A resume may start past Settings, so restaurant mode is read from the stored settings
        // now; a fresh start waits for the Settings step to decide.
        var activeSteps = if (startIndex > 0 && RestaurantSettings.isRestaurant(db)) {
            steps + restaurantSteps(context, restaurantCatalogSync)
        } else {
            steps
        }
        onStepCount(activeSteps.size)

        try {
            var index = startIndex
            while (index < activeSteps.size) {
                val step = activeSteps[index]
                onStepStarted(index, step.label)
                step.run(repository, api, apiKey, db, locationId)
                if (step.label == "Settings") {
                    CompanyLogoStore.ensureDownloaded(context, db)
                    activeSteps = if (RestaurantSettings.isRestaurant(db)) {
                        steps + restaurantSteps(context, restaurantCatalogSync)
                    } else {
                        restaurantCatalogSync.clear(context, db)
                        steps
                    }
                    onStepCount(activeSteps.size)
                }
                index++
                historyRepository.updateStepsCompleted(db, syncRunId, index)
                onStepSucceeded(index)
            }
            historyRepository.markSuccess(db, syncRunId, activeSteps.size)
            setStartupComplete(db)
            CurrencyFormat.refresh(db)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val message = error.message?.takeIf { it.isNotBlank() }
                ?: error.javaClass.simpleName
            historyRepository.markFailed(db, syncRunId, message)
            AppErrorLog.app("Catalog sync failed: $message")
            throw error
        }
    }
}
