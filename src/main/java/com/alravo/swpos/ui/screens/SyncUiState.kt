package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.SyncRunner

/** Estado visual de progreso de sincronización para la UI. */
data class SyncUiState(
    val currentStepIndex: Int = 0,
    val stepCount: Int = 11,
    val currentStepLabel: String = SyncRunner.initialLabel,
    val isRunning: Boolean = false,
    val errorMessage: String? = null,
    val isComplete: Boolean = false,
)
