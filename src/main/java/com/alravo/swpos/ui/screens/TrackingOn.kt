/*
 * Reports whether register tracking is enabled, as read by RegisterTracking from the database.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.RegisterTracking

fun ClosingViewModel.trackingOn(): Boolean {
    val db = dbHelper.readableDatabase
    return RegisterTracking.enabled(db)
}
