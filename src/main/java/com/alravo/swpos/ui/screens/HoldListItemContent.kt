/*
 * Draws the card for one list index by looking up its row in items, then sends the card's open,
 * print and delete actions to navigation or the view model using that row's id.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.alravo.swpos.data.HeldSaleRow

/** Draws the held sale card for one list item. */
class HoldListItemContent(
    private val items: List<HeldSaleRow>,
    private val navController: NavHostController,
    private val viewModel: HoldListViewModel,
    private val state: State<HoldListUiState>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val row = items.get(i)
        HeldSaleCard(
            row = row,
            printEnabled = this.state.value.printingId == null,
            onResume = { openHeldSaleOnPos(navController = this.navController, holdId = row.id) },
            onPrint = { viewModel.printHold(row.id) },
            onDelete = { viewModel.requestDelete(row.id) },
        )
    }
}
