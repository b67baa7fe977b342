/*
 * Sends a drawer add or subtract to the server through the repository, taking type and note from
 * UI state but the amount from rounded, and returns the register status it yields.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.R
import com.alravo.swpos.network.RegisterStatusDto
import com.alravo.swpos.network.RetrofitFactory

suspend fun ClosingViewModel.submitDrawerStatus(
    registerId: Int,
    employeeId: Int,
    current: ClosingUiState,
    rounded: Double,
): RegisterStatusDto {
    // A missing subdomain or API key throws IllegalStateException with a localized message before
    // any request.
    val subdomain = apiConfigStore.getSubdomain()
        ?: error(appString(R.string.sync_missing_subdomain))
    val api = RetrofitFactory.create(subdomain)
    val apiKey = apiConfigStore.getApiKey()
        ?: error(appString(R.string.sync_missing_api_key))
    return repository.addOrSubtract(
        api,
        apiKey,
        registerId,
        employeeId,
        current.drawerIsAdd,
        current.drawerPaymentType,
        rounded,
        current.drawerNote,
    )
}
