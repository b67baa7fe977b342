/*
 * Adds one lazy-list item per table option, each drawn as a chip that passes its table's key to
 * onSelected when clicked.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

// One filter chip per table; the chip whose key matches selectedKey is shown as selected.
fun LazyListScope.tableFilterItems(
    items: List<OrderTableOption>,
    selectedKey: String?,
    onSelected: (String) -> Unit,
) {
    // The click lambda is remembered per onSelected and table pair, so a chip gets a new handler
    // only when either one changes.
    items(items) { table ->
        TableFilterChip(
            label = table.name,
            selected = table.key == selectedKey,
            onClick = remember(onSelected, table) { { onSelected(table.key) } },
        )
    }
}
