/*
 * Connection check states: idle, loading, success with company name, or error with message.
 */
package com.alravo.swpos.ui.screens

sealed class ConnectionState {
    data object Idle : ConnectionState()
    data object Loading : ConnectionState()
    data class Success(val company: String) : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
