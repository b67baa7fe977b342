/*
 * Renders one employee tile for a grid index and passes the whole EmployeeRow, not just an id, to
 * onSelect when tapped.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alravo.swpos.R

class EmployeeListItem(
    private val items: List<EmployeeRow>,
    private val onSelect: (EmployeeRow) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val employee = items[index]
        // A blank username shows "?" as the initial.
        val initial = employee.username.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        // When hasPin is false, the tile is disabled and shows the no-PIN subtitle; when it is
        // true, there is no subtitle.
        LoginChoiceTile(
            title = employee.username,
            iconLetter = initial,
            image = employee.image,
            enabled = employee.hasPin,
            subtitle = if (employee.hasPin) null else stringResource(R.string.login_no_pin),
            onClick = { onSelect(employee) }
        )
    }
}
