/*
 * Reads tax, restaurant mode and delivery providers through one readable database handle and
 * returns them as a triple.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.RestaurantSettings
import com.alravo.swpos.util.TaxCalculator

internal suspend fun PosViewModel.loadPosSettings(): Triple<Boolean, Boolean, List<DeliveryProviderOption>> {
    val db = dbHelper.readableDatabase
    val tax = TaxCalculator.isEnabled(db)
    val restaurant = RestaurantSettings.isRestaurant(db)
    val providers = loadDeliveryProviders(db)
    // Callers unpack by position: tax first, restaurant second, providers third.
    return Triple(tax, restaurant, providers)
}
