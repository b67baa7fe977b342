/*
 * Draws one sale card per lazy-list index. It takes the row from items, reads from state whether
 * that sale id is being resynced, and hands SaleListCard resync and select callbacks that call
 * viewModel with the row id. Both callbacks are stored in the composition and rebuilt only when
 * the viewModel instance or the row changes. The two remember blocks must keep their order,
 * because stored values are read back by position inside the replace group.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Item content of the sales list: one card per sale with remembered resync and select callbacks. */
class SaleItemContent(
    private val items: List<SaleListRow>,
    private val viewModel: SalesListViewModel,
    private val state: State<SalesListUiState>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // When changed does not already record whether scope changed, the composer is asked, and
        // the answer is merged into dirty.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // The same check for index, so a new index forces this row to be redrawn.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the dirty bits show that neither argument changed and the composer
        // allows skipping; otherwise skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val row = items[index]
            composer.startReplaceGroup(1594145581)
            sourceInformation(
                composer,
                "CN(sale)*233@10264L33,234@10337L33,230@10097L299:SalesListScreen.kt#lfivu3"
            )
            // Reading state.value here means a change to the resyncing set recomposes this row
            // with the new flag.
            val resyncing = state.value.resyncingSaleIds.contains(row.id)

            sourceInformationMarkerStart(composer, -918402196, "CC(remember):SalesListScreen.kt#9igjgp")
            val resyncChanged = composer.changedInstance(viewModel) or composer.changed(row)
            var rememberedResync = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on the first composition, so the
            // lambda is built in that case too.
            if (resyncChanged || rememberedResync === Composer.Empty) {
                val newResync: () -> Unit = { viewModel.resyncSale(row.id) }
                rememberedResync = newResync
                composer.updateRememberedValue(rememberedResync)
            }
            @Suppress("UNCHECKED_CAST")
            val onResync = rememberedResync as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -918399860, "CC(remember):SalesListScreen.kt#9igjgp")
            val selectChanged = composer.changedInstance(viewModel) or composer.changed(row)
            var rememberedSelect = composer.rememberedValue()
            if (selectChanged || rememberedSelect === Composer.Empty) {
                val newSelect: () -> Unit = { viewModel.selectSale(row.id) }
                rememberedSelect = newSelect
                composer.updateRememberedValue(rememberedSelect)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelect = rememberedSelect as () -> Unit
            sourceInformationMarkerEnd(composer)

            // The card receives the stored lambdas, so unchanged row data keeps the same callback
            // instances.
            SaleListCard(row, resyncing, onResync, onSelect, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
