/*
 * Works through the view model's database helper, catalog sync and sales repository, in the same
 * order as the done action.
 */
package com.alravo.swpos.ui.screens

/** Çinkoyu hazır olarak işaretler, ardından satışı yemek hazır olarak işaretler. */
internal class MarkFoodReadyAction(
    private val viewModel: OrdersViewModel,
    private val sale: OrderSaleRow
) {
    suspend fun run() {
        // The token is used only when the sale has a pager and the token is not blank; otherwise
        // only the sale is updated.
        val pt = sale.pagerToken?.takeIf { sale.hasPager && it.isNotBlank() }
        if (pt != null) {
            // Unlike the sale update below, the pager step is given the readable database.
            viewModel.catalogSync.markPagerReady(viewModel.dbHelper.readableDatabase, pt)
        }
        viewModel.salesRepository.markFoodReady(
            viewModel.dbHelper.writableDatabase,
            sale.id
        )
    }
}
