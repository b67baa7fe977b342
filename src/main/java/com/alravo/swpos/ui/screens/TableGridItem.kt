/*
 * Renders one table button per grid index, selected when its uuid equals state.selectedTableUuid;
 * click and long-click pass the whole table, not its uuid.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TableGridItem(
	private val items: List<RestaurantTable>,
	private val state: TablesUiState,
	private val onTableClick: (RestaurantTable) -> Unit,
	private val onTableLongClick: (RestaurantTable) -> Unit,
) {
	@Composable
	fun invoke(scope: LazyGridItemScope, index: Int) {
		val table = items[index]
		val isSelected = table.uuid == state.selectedTableUuid
		// Keyed on the callback and the table, so a new lambda is built only when either of them
		// changes.
		val onClick: () -> Unit = remember(onTableClick, table) { { onTableClick(table) } }
		val onLongClick: () -> Unit = remember(onTableLongClick, table) {
			{ onTableLongClick(table) }
		}
		TableGridButton(
			table,
			isSelected,
			onClick,
			onLongClick,
		)
	}
}
