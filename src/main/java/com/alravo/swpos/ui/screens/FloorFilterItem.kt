/*
 * Renders one floor chip per list index, marked selected when its uuid equals selectedFloorUuid.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FloorFilterItem(
	private val items: List<RestaurantFloor>,
	private val selectedFloorUuid: String?,
	private val onSelected: (String) -> Unit,
) {
	@Composable
	fun invoke(scope: LazyItemScope, index: Int) {
		val floor = items[index]
		val isSelected = floor.uuid == selectedFloorUuid
		// Remembered per onSelected and floor, so the chip keeps the same lambda across
		// recompositions until either changes.
		val onSelect: () -> Unit = remember(onSelected, floor) { { onSelected(floor.uuid) } }
		FloorChip(
			floor.name,
			isSelected,
			onSelect,
		)
	}
}
