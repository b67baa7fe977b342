/*
 * Holds the register hub screen state, which starts as LOADING with no register name, shift start,
 * sync flag or messages.
 */
package com.alravo.swpos.ui.screens

data class RegisterHubUiState(
    val status: RegisterHubStatus = RegisterHubStatus.LOADING,
    val registerName: String = "",
    val shiftStarted: String? = null,
    val isSyncing: Boolean = false,
    val errorMessage: String? = null,
    val syncMessage: String? = null,
    val pendingNotice: String? = null,
)
