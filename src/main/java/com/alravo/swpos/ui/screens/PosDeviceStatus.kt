/*
 * The facts the express layout's header shows, kept in the sale's state: the date and time,
 * whether the device is online, and the battery level and charging state (the sticky battery
 * broadcast, absent on devices without one). The layout refreshes them every second. Also the
 * sign-out the express header offers, done as the Main screen's logout does it.
 */
package com.alravo.swpos.ui.screens

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.alravo.swpos.pager.PosPushTokens
import com.alravo.swpos.util.ConnectivityHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update

internal fun PosViewModel.refreshDeviceStatus() {
    val app = getApplication<android.app.Application>()
    val battery = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    val now = Date()
    _uiState.update {
        it.copy(
            isOnline = ConnectivityHelper.isOnline(app),
            batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else null,
            batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            statusDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(now),
            statusTime = SimpleDateFormat("hh:mm a", Locale.US).format(now),
        )
    }
}

/** Ends the session: the push token is told first, while the session still names the login. */
internal fun PosViewModel.logout() {
    PosPushTokens.onLogout(getApplication())
    sessionStore.clearSession()
}
