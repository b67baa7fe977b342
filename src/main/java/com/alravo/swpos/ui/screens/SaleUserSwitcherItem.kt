/*
 * Adds one lazy-list row per employee to a user-switching menu, showing an avatar and a
 * single-line name. Tapping a row passes that employee to onSelect and then closes the menu
 * through the shared expanded state. The current employee is matched by id and marked with a check
 * icon.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alravo.swpos.ui.theme.SwposUi

/** Список кассиров в меню смены пользователя: аватар, имя, галка у текущего. */
internal fun LazyListScope.SaleUserSwitcherItem(
    items: List<SaleEmployeeRow>,
    currentEmployee: SaleEmployeeRow?,
    onSelect: (SaleEmployeeRow) -> Unit,
    expanded: MutableState<Boolean>,
) {
    items(items) { employee ->
        val isCurrent = currentEmployee != null && employee.id == currentEmployee.id
        // Keyed on onSelect and employee, so the cached click lambda is rebuilt when either
        // changes.
        val switcherItemClick = remember(onSelect, employee) {
            {
                onSelect(employee)
                // Runs only after onSelect returns, so the menu closes after the selection is
                // handed on.
                expanded.value = false
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = switcherItemClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SaleUserAvatar(
                employee = employee,
                modifier = Modifier.size(32.dp),
            )
            // The weight gives the name all remaining width, so a long name is cut with an
            // ellipsis instead of pushing the check icon out of the row.
            Text(
                text = employee.username,
                style = MaterialTheme.typography.bodyLarge,
                color = SwposUi.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (isCurrent) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = SwposUi.accent,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
