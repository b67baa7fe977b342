/*
 * Holds one sync_history row; a null field means the column was NULL.
 */
package com.alravo.swpos.data

data class SyncHistoryRow(
    val id: Long,
    val startedAt: String,
    val completedAt: String?,
    val status: String,
    val stepsCompleted: Int,
    val errorMessage: String?,
)
