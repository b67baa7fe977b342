/*
 * Describes one backup file: URI, display name, byte size, modification epoch seconds.
 */
package com.alravo.swpos.data

data class SwBackupFile(
    val uri: String,
    val displayName: String,
    val sizeBytes: Long,
    val modifiedEpochSeconds: Long,
)
