/*
 * Immutable holder of a customer's sync and creation details; the defaults describe an unloaded,
 * idle record that needs no sync.
 */
package com.alravo.swpos.ui.screens

data class CustomerActivity(
    val loaded: Boolean = false,
    val needsSync: Boolean = false,
    val lastSyncedAt: String? = null,
    val syncError: String? = null,
    val createdBy: String? = null,
    val createdFrom: String? = null,
    val isSyncing: Boolean = false
)
