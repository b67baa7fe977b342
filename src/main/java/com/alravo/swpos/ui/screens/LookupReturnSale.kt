/*
 * Builds an API client only when the stored subdomain and key are both non-blank. It passes that
 * client, which may be null, to the repository lookup along with the writable database and the
 * entered id.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.SaleLookupResult
import com.alravo.swpos.network.RetrofitFactory

/** Looks up the entered sale for the return flow; the API is only used when subdomain and key are set. */
internal suspend fun PosViewModel.lookupReturnSale(entered: Long): SaleLookupResult {
    val subdomain = apiConfigStore.getSubdomain()
    val apiKey = apiConfigStore.getApiKey()
    // A null or blank value for either one yields a null client.
    val api = if (!subdomain.isNullOrBlank() && !apiKey.isNullOrBlank()) {
        RetrofitFactory.create(subdomain)
    } else {
        null
    }
    return salesRepository.lookupSale(
        dbHelper.writableDatabase,
        entered,
        api,
        apiKey
    )
}
