/*
 * Draws one lazy-list row of up to two customer entries side by side. Each element of items is a
 * group, and the index picks one group. Every entry gets an equal weight share, and its click
 * reports that entry to onSelect.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CustomerItemRow(val items: List<List<CustomerRow>>, val onSelect: (CustomerRow) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rowGroup = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // An empty group would throw here, so every group must hold at least one entry.
            val first = rowGroup[0]
            CustomerResultRow(
                entry = first,
                onClick = SelectFirstRowAction(onSelect, rowGroup),
                modifier = Modifier.weight(1f)
            )
            if (rowGroup.size > 1) {
                val second = rowGroup[1]
                CustomerResultRow(
                    entry = second,
                    onClick = SelectSecondRowAction(onSelect, rowGroup),
                    modifier = Modifier.weight(1f)
                )
            } else {
                // The spacer takes the second share, so a lone entry keeps half width and lines up
                // with the full rows above it.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
