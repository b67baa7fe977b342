/*
 * Lists register-closing modes; ClosingUiState starts in LOADING by default.
 */
package com.alravo.swpos.ui.screens

enum class ClosingMode { LOADING, NOT_TRACKING, ALREADY_CLOSED, READY, CLOSED }
