/*
 * Update-check outcome: either a version with its APK URL, or a failure with an optional code and
 * server message.
 */
package com.alravo.swpos.update

sealed class AppUpdateResult {
    data class Success(
        val version: String,
        val apkUrl: String,
    ) : AppUpdateResult()

    data class Failure(
        val code: Int?,
        val serverMessage: String?,
    ) : AppUpdateResult()
}
