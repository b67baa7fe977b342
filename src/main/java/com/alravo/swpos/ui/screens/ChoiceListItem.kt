/*
 * Renders one choice tile for a grid index, taking the id and name pair from the list and passing
 * only the id to onSelect when tapped.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class ChoiceListItem(
    private val items: List<Pair<Int, String>>,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val (id, name) = items[index]

        // An empty or blank name gives "?", while "  bob" gives "B".
        val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

        LoginChoiceTile(
            title = name,
            iconLetter = initial,
            enabled = true,
            onClick = { onSelect(id) }
        )
    }
}
