/*
 * Captures a uuid and, on load, awaits the view model's postMenuApproval for it, returning its
 * nullable ticket.
 */
package com.alravo.swpos.ui.screens

internal class ApprovedMenuOrderLoader(
    private val viewModel: OrdersViewModel,
    private val uuid: String
) {
    suspend fun load(): MenuOrderTicket? = viewModel.postMenuApproval(uuid)
}
