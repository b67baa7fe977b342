/*
 * Supplies the main screen's header state and tracks connectivity for it. On construction it
 * registers a network callback and, on a background dispatcher, reads company, location, register
 * and restaurant mode from the local database using ids held in the session store, then merges
 * them into one state flow. Every network event re-checks connectivity, updates isOnline and, only
 * when going from offline to online, asks the sync scheduler to enqueue work. The callback is
 * unregistered when the view model is cleared. logout ends the session.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.data.RestaurantSettings
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.pager.PosPushTokens
import com.alravo.swpos.work.PendingSyncScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Groups the database-derived header values so they are read together on the IO dispatcher and
     * applied in a single state update.
     */
    private data class MainHeaderSnapshot(
        val company: String,
        val locationName: String,
        val registerName: String,
        val isRestaurant: Boolean,
    )

    private val dbHelper = SwposDbHelper.getInstance(application)
    private val sessionStore = SessionStore(application)
    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Declared after connectivityManager because property initializers run in order and
     * isNetworkOnline needs it; volatile because network callbacks arrive on a different thread
     * than the init coroutine.
     */
    @Volatile
    private var wasOnline = isNetworkOnline()
    private val _uiState = MutableStateFlow(MainUiState(isOnline = wasOnline))
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    /**
     * All three events funnel into refreshOnline, which queries the active network again rather
     * than using the network passed in.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refreshOnline()
        }

        override fun onLost(network: Network) {
            refreshOnline()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            refreshOnline()
        }
    }

    init {
        registerNetworkCallback()
        viewModelScope.launch {
            val name = sessionStore.getEmployeeUsername().orEmpty()
            val locationId = sessionStore.getLocationId()
            val registerId = sessionStore.getRegisterId()
            // Database reads run off the main thread; session values are read before switching.
            val header = withContext(Dispatchers.IO) {
                MainHeaderSnapshot(
                    company = loadCompanyName(),
                    locationName = loadLocationName(locationId),
                    registerName = loadRegisterName(registerId),
                    isRestaurant = RestaurantSettings.isRestaurant(dbHelper.readableDatabase),
                )
            }
            // Online status is checked again here since callbacks may have changed it during the
            // load; a blank company name falls back to the app name.
            _uiState.update {
                it.copy(
                    companyName = header.company.ifBlank { "Switcher POS" },
                    username = name,
                    locationName = header.locationName,
                    registerName = header.registerName,
                    isOnline = isNetworkOnline(),
                    isRestaurant = header.isRestaurant,
                )
            }
        }
    }

    /**
     * Signs the employee out: the push token is told first, while the session still names the
     * merchant's login, then the session is cleared. The screen then returns to Login.
     */
    fun logout() {
        PosPushTokens.onLogout(getApplication())
        sessionStore.clearSession()
    }

    override fun onCleared() {
        // Exceptions are swallowed, including the case where registration failed earlier and the
        // callback is unknown to the system.
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        super.onCleared()
    }

    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    private fun refreshOnline() {
        val online = isNetworkOnline()
        _uiState.update { it.copy(isOnline = online) }
        // Only schedule a sync on the offline -> online transition
        if (online && !wasOnline) {
            // Example: wasOnline false and online true triggers one enqueue; later capability
            // changes while still online leave both true and enqueue nothing.
            PendingSyncScheduler.enqueueOnReconnect(getApplication())
        }
        wasOnline = online
    }

    private fun isNetworkOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        // Both capabilities are required, so a network that reports internet but has not passed
        // validation, such as a captive portal, counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun loadCompanyName(): String {
        dbHelper.readableDatabase.rawQuery(
            "SELECT company FROM settings WHERE id = 1",
            null,
        ).use { c ->
            return if (c.moveToFirst()) c.getString(0).orEmpty() else ""
        }
    }

    private fun loadLocationName(locationId: Int?): String {
        // No stored location skips the query; a missing row or null name also yields an empty
        // string, and names are trimmed.
        if (locationId == null) return ""
        dbHelper.readableDatabase.rawQuery(
            "SELECT name FROM locations WHERE location_id = ?",
            arrayOf(locationId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) return ""
            return c.getString(0)?.trim().orEmpty()
        }
    }

    private fun loadRegisterName(registerId: Int?): String {
        if (registerId == null) return ""
        dbHelper.readableDatabase.rawQuery(
            "SELECT name FROM registers WHERE register_id = ?",
            arrayOf(registerId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) return ""
            return c.getString(0)?.trim().orEmpty()
        }
    }
}
