/*
 * Builds ordered lists of named sync steps, each a SyncStep that pairs a label with a lambda
 * receiving api, s, db and a fourth value. Catalog steps forward to top-level sync functions.
 * Restaurant steps ignore api and s and delegate to a RestaurantCatalogSync, passing the captured
 * Context where its method needs one.
 */
package com.alravo.swpos.data

import android.content.Context

/**
 * Each call builds a fresh list. Every lambda passes api, s and db straight through to the
 * matching function, and new steps must keep the same four-parameter lambda shape even when they
 * discard arguments.
 */
private fun catalogSteps(): List<SyncStep> = listOf(
    SyncStep("Settings") { api, s, db, _ -> syncSettings(api, s, db) },
    SyncStep("Subscription") { api, s, db, _ -> syncSubscription(api, s, db) },
    SyncStep("Tax classes") { api, s, db, _ -> syncTaxClasses(api, s, db) },
    SyncStep("Registers") { api, s, db, _ -> syncRegisters(api, s, db) },
    SyncStep("Categories") { api, s, db, _ -> syncCategories(api, s, db) },
    SyncStep("Locations") { api, s, db, _ -> syncLocations(api, s, db) },
    SyncStep("Employees") { api, s, db, _ -> syncEmployees(api, s, db) },
    SyncStep("Giftcards") { api, s, db, _ -> syncGiftcards(api, s, db) },
    SyncStep("Price rules") { api, s, db, _ -> syncPriceRules(api, s, db) },
    // Items is the only step that uses the extra integer argument.
    SyncStep("Items") { api, s, db, extra -> syncItems(api, s, db, extra) },
    SyncStep("Customers") { api, s, db, _ -> syncCustomers(api, s, db) }
)

/** Sync steps for restaurant data. */
private fun restaurantSteps(context: Context, restaurantSync: RestaurantCatalogSync): List<SyncStep> = listOf(
    SyncStep("Merchant") { _, _, db, _ -> restaurantSync.syncMerchant(context, db) },
    SyncStep("Order types") { _, _, db, _ -> restaurantSync.syncOrderTypes(db) },
    SyncStep("Delivery providers") { _, _, db, _ -> restaurantSync.syncDeliveryProviders(db) },
    SyncStep("Floors") { _, _, db, _ -> restaurantSync.syncFloors(db) },
    SyncStep("Tables") { _, _, db, _ -> restaurantSync.syncTables(db) },
    SyncStep("Payment type") { _, _, db, _ -> restaurantSync.syncPaymentType(context, db) }
)
