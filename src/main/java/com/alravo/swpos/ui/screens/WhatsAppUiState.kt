/*
 * Stages of sending a WhatsApp message, from idle to sent or error.
 */
package com.alravo.swpos.ui.screens

enum class WhatsAppUiState {
    IDLE,
    WAITING_SYNC,
    SENDING,
    SENT,
    ERROR
}
