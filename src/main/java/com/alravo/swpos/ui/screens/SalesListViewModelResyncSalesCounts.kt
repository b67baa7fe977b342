/*
 * Refreshes each sale id in order through refreshOne and counts the outcomes, returning the
 * updated count paired with the failed count.
 */
package com.alravo.swpos.ui.screens

internal suspend fun SalesListViewModel.salesListViewModelResyncSalesCounts(
    ids: List<Long>,
    session: SalesListViewModel.ApiSession
): Pair<Int, Int> {
    var updated = 0
    var failed = 0
    ids.forEach { id ->
        val err = refreshOne(id, session.api, session.apiKey, session.v1SalesUrl)
        // A non-null error counts as failed. For example, three ids with one error give 2 to 1,
        // and an empty list gives 0 to 0.
        if (err != null) failed++ else updated++
    }
    return updated to failed
}
