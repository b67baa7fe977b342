/*
 * Refreshes one sale through refreshOne with the session's API, key and sales URL, and returns its
 * error or null.
 */
package com.alravo.swpos.ui.screens

internal suspend fun SalesListViewModel.salesListViewModelResyncSaleError(
    saleId: Long,
    session: SalesListViewModel.ApiSession
) = refreshOne(saleId, session.api, session.apiKey, session.v1SalesUrl)
