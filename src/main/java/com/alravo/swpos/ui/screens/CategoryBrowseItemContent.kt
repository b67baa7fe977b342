/*
 * Renders one cell of the catalog grid: it casts the item at the given index to ItemRow and draws
 * it with CatalogItemTile, passing the shared add callback and whether the item's id appears in
 * ruleItemIds. It records whether the scope and index changed, and it may skip the cell when the
 * composer reports no relevant change.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CategoryBrowseItemContent(
    val items: List<Any?>,
    private val onAdd: (ItemRow) -> Unit,
    private val ruleItemIds: Set<Any?>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // Record whether the scope and the index changed, unless the caller already knows.
        if (changed and 6 == 0) {
            dirty = dirty or
                    (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or
                    (if (composer.changed(index)) 32 else 16)
        }
        // Example: changed = 0 with both parameters unchanged gives dirty = 2 or 16 = 18, and 18
        // and 147 = 18, not 146, so the first argument is true.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // Throws ClassCastException if an element is not an ItemRow; the tile's flag is true
            // only when ruleItemIds contains this item's itemId.
            val item = items[index] as ItemRow
            composer.startReplaceGroup(-1160976031)
            sourceInformation(composer, "CN(item)*1151@43748L86:PosScreen.kt#lfivu3")
            // The third and fourth parameters are left at their defaults.
            CatalogItemTile(
                item,
                onAdd,
                0,
                null,
                ruleItemIds.contains(item.itemId),
                composer,
                0,
                12
            )
            // Must pair with the startReplaceGroup call above so the composer's group nesting
            // stays balanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
