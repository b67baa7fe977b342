/*
 * The host's side of a run under Robolectric, shared by the UI tests and the start command: the
 * device's network state as ConnectivityHelper reads it (an active network with internet that has
 * passed validation, or none), and a store set up the way the app does it on a first run (API
 * settings saved, full catalog sync through SyncRunner) against the backend stand-in.
 */
package com.alravo.swpos

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.RegisterRepository
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.data.SyncRunner
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun setOnline(online: Boolean) {
    val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Saves the stand-in's store settings and runs the full catalog sync, as the Api and Sync screens do. */
fun setUpStore(backend: BackendStandIn) {
    val subdomain = backend.state.subdomain
    val apiKey = backend.state.apiKey
    ApiConfigStore(appContext).saveConfig(subdomain, apiKey)
    runBlocking {
        SyncRunner().runFrom(
            startIndex = 0,
            api = RetrofitFactory.create(subdomain),
            apiKey = apiKey,
            db = SwposDbHelper.getInstance(appContext).writableDatabase,
            context = appContext,
            onStepStarted = { _, _ -> },
            onStepSucceeded = {},
        )
    }
}

/** Starts the backend stand-in with the hosts pointed at it, goes online and sets the store up (see [setUpStore]). */
fun startStore(): BackendStandIn {
    val backend = BackendStandIn.start().apply { applySystemProperties() }
    backend.state.updateVersion = "1.9.1"
    setOnline(true)
    setUpStore(backend)
    return backend
}

/** Opens register 1 for employee 1 on the server with [amounts], as the register-open screen leaves it. */
fun openRegisterOnServer(backend: BackendStandIn, amounts: Map<String, Double>) {
    runBlocking { RegisterRepository().open(RetrofitFactory.create(backend.state.subdomain), backend.state.apiKey, 1, 1, amounts, null) }
}

/** Closes the activity, stops the backend stand-in (putting the host properties back) and drops the database. */
fun closeHost(scenario: ActivityScenario<*>?, backend: BackendStandIn) {
    scenario?.close()
    backend.clearSystemProperties()
    backend.close()
    SwposDbHelper.deleteAndReset(appContext)
}
