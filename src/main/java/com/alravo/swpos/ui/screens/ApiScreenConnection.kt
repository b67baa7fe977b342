/*
 * Runs a connection check and writes its progress and result into the shared connectionState.
 */
package com.alravo.swpos.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun runConnectionTest(
    context: Context,
    connectionState: MutableState<ConnectionState>,
    subdomainState: MutableState<String>,
    apiKeyState: MutableState<String>
) {
    // Loading is published before the call, so the screen can show progress while testConnection
    // runs.
    connectionState.value = ConnectionState.Loading
    // Both inputs are trimmed before testing, while the stored field text stays as typed.
    val sub = subdomainState.value.trim()
    val key = apiKeyState.value.trim()
    connectionState.value = testConnection(context, sub, key)
}
