/*
 * Works through the view model's database helper, catalog sync and sales repository, using the
 * writable database for both steps.
 */
package com.alravo.swpos.ui.screens

/** Çinkoyu da serbest bırakır, ardından satışı tamamlandı olarak işaretler. */
internal class MarkFoodDoneAction(
    private val viewModel: OrdersViewModel,
    private val sale: OrderSaleRow
) {
    suspend fun run() {
        // The token is used only when the sale has a pager and the token is not blank; otherwise
        // only the sale is updated.
        val pt = sale.pagerToken?.takeIf { sale.hasPager && it.isNotBlank() }
        if (pt != null) {
            viewModel.catalogSync.markPagerDone(viewModel.dbHelper.writableDatabase, pt)
        }
        // This runs after the pager step, so an exception there leaves the sale unmarked.
        viewModel.salesRepository.markFoodDone(
            viewModel.dbHelper.writableDatabase,
            sale.id
        )
    }
}
