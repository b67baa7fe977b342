/*
 * Runs the catalog sync as an ordered list of labeled steps, recording progress in a sync-history
 * run so an interrupted sync can resume at a step index. Restaurant steps are appended when the
 * database marks the store as a restaurant, and the list is rebuilt right after the Settings step.
 * Callbacks report each step start, completed count and current total; failures other than
 * cancellation mark the run failed and are rethrown. The step lists at the end of the file pair
 * each label with a lambda receiving the repository, api, apiKey, db and the location id: catalog
 * steps forward to the matching SyncRepository function, restaurant steps ignore api and apiKey and
 * delegate to a RestaurantCatalogSync, passing the captured Context where its method needs one.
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
        const val RESTAURANT_STEP_COUNT = 17

        val initialLabel: String
            get() = catalogSteps().first().label

        /** Shows the restaurant step total once the count passes the catalog steps. */
        fun displayedStepTotal(stepsCompleted: Int): Int {
            // For example, 12 completed steps shows a total of 17, while 11 still shows 11.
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

/**
 * Each call builds a fresh list. Every lambda passes api, apiKey and db straight through to the
 * matching repository function, and new steps must keep the same five-parameter lambda shape even
 * when they discard arguments.
 */
private fun catalogSteps(): List<SyncStep> = listOf(
    SyncStep("Settings") { repo, api, s, db, _ -> repo.syncSettings(api, s, db) },
    SyncStep("Subscription") { repo, api, s, db, _ -> repo.syncSubscription(api, s, db) },
    SyncStep("Tax classes") { repo, api, s, db, _ -> repo.syncTaxClasses(api, s, db) },
    SyncStep("Registers") { repo, api, s, db, _ -> repo.syncRegisters(api, s, db) },
    SyncStep("Categories") { repo, api, s, db, _ -> repo.syncCategories(api, s, db) },
    SyncStep("Locations") { repo, api, s, db, _ -> repo.syncLocations(api, s, db) },
    SyncStep("Employees") { repo, api, s, db, _ -> repo.syncEmployees(api, s, db) },
    SyncStep("Giftcards") { repo, api, s, db, _ -> repo.syncGiftcards(api, s, db) },
    SyncStep("Price rules") { repo, api, s, db, _ -> repo.syncPriceRules(api, s, db) },
    // Items is the only step that uses the location id.
    SyncStep("Items") { repo, api, s, db, locationId -> repo.syncItems(api, s, db, locationId) },
    SyncStep("Customers") { repo, api, s, db, _ -> repo.syncCustomers(api, s, db) }
)

/** Sync steps for restaurant data. */
private fun restaurantSteps(context: Context, restaurantSync: RestaurantCatalogSync): List<SyncStep> = listOf(
    SyncStep("Merchant") { _, _, _, db, _ -> restaurantSync.syncMerchant(context, db) },
    SyncStep("Order types") { _, _, _, db, _ -> restaurantSync.syncOrderTypes(db) },
    SyncStep("Delivery providers") { _, _, _, db, _ -> restaurantSync.syncDeliveryProviders(db) },
    SyncStep("Floors") { _, _, _, db, _ -> restaurantSync.syncFloors(db) },
    SyncStep("Tables") { _, _, _, db, _ -> restaurantSync.syncTables(db) },
    SyncStep("Payment type") { _, _, _, db, _ -> restaurantSync.syncPaymentType(context, db) }
)
