/*
 * Shows restaurant tables as a grid that can be filtered by floor, and lets the user pick one. It
 * runs in one of two modes, chosen by the entry beneath it on the back stack. Under the POS route,
 * a tap writes the choice into the POS view model scoped to that entry and then pops back.
 * Otherwise the selection stays in TablesViewModel. Both modes feed the same stateless TablesBody,
 * which derives the visible list from the floor filter and switches between loading, error and
 * content views; chips and tiles only report clicks upward through callbacks.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi

@Composable
fun TablesScreen(
    navController: NavHostController,
    viewModel: TablesViewModel = viewModel()
) {
    // This is the entry beneath this screen, and it is null when this screen is the root of the
    // stack, which falls through to the standalone branch.
    val parentEntry = navController.previousBackStackEntry
    // Opened from the POS screen: the chosen table is handed to the POS view model.
    if (parentEntry?.destination?.route == Screen.Pos.route) {
        PosTablesScreen(navController, parentEntry, viewModel)
    } else {
        // In standalone mode, TablesViewModel owns the selection, so clicking a tile selects it by
        // uuid and nothing navigates.
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        // A long press clears the selection only when it lands on the currently selected table;
        // long pressing any other tile does nothing.
        TablesBody(
            navController = navController,
            state = state,
            onRetry = viewModel::loadTables,
            onFloorSelected = viewModel::onFloorSelected,
            onTableClick = { table -> viewModel.onTableSelected(table.uuid) },
            onTableLongClick = { table ->
                if (table.uuid == state.selectedTableUuid) viewModel.onTableSelected(null)
            }
        )
    }
}

@Composable
private fun PosTablesScreen(
    navController: NavHostController,
    parentEntry: NavBackStackEntry,
    model: TablesViewModel
) {
    // Passing parentEntry as the owner returns the view model stored on the POS entry, so this is
    // the same instance the POS screen reads and the choice is still there after popping.
    val posModel: PosViewModel = viewModel(parentEntry)
    val posState by posModel.uiState.collectAsStateWithLifecycle()
    // This reuses the floors, tables and filter from TablesViewModel but replaces the highlight
    // with the POS view model's selected table, so the highlighted tile always matches what POS
    // currently holds.
    val state = model.uiState.collectAsStateWithLifecycle().value.copy(
        selectedTableUuid = posState.selectedTableUuid
    )
    // A tap selects the table and returns to POS. A long press on the highlighted table clears it
    // and returns; a long press elsewhere leaves the screen open.
    TablesBody(
        navController = navController,
        state = state,
        onRetry = model::loadTables,
        onFloorSelected = model::onFloorSelected,
        onTableClick = { table ->
            posModel.selectTable(table.uuid, table.name)
            navController.popBackStack()
        },
        onTableLongClick = { table ->
            if (table.uuid == posState.selectedTableUuid) {
                // The POS selection is cleared before popping, so the state change is already in
                // the POS view model when its screen comes back.
                posModel.clearSelectedTable()
                navController.popBackStack()
            }
        }
    )
}

@Composable
private fun TablesBody(
    navController: NavHostController,
    state: TablesUiState,
    onRetry: () -> Unit,
    onFloorSelected: (String?) -> Unit,
    onTableClick: (RestaurantTable) -> Unit,
    onTableLongClick: (RestaurantTable) -> Unit
) {
    // A null floor means All. For example, with 10 tables of which 4 have floorUuid F1, choosing
    // F1 shows 4 tiles, and the header count below also reads 4, because it uses this filtered
    // list.
    val tables = if (state.selectedFloorUuid == null) state.tables
    else state.tables.filter { it.floorUuid == state.selectedFloorUuid }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // No count is shown while loading or after an error; otherwise the count covers only the
        // tables left after the floor filter.
        SwposHeader(
            title = stringResource(R.string.tables_title),
            onBack = { navController.popBackStack() },
            subtitle = if (state.isLoading || state.errorMessage != null) null
            else stringResource(R.string.tables_count, tables.size)
        )
        Spacer(Modifier.height(16.dp))

        // The branches are checked in order, so when isLoading and errorMessage are both set the
        // spinner wins and the error view waits until loading ends.
        when {
            state.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = SwposUi.navy) }
            }

            state.errorMessage != null -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The retry button calls onRetry, which is loadTables in both modes.
                    SwposEmptyState(
                        icon = Icons.Default.TableRestaurant,
                        title = stringResource(R.string.tables_load_failed),
                        subtitle = state.errorMessage ?: ""
                    )
                    Spacer(Modifier.height(16.dp))
                    SwposPrimaryButton(
                        text = stringResource(R.string.action_retry),
                        onClick = onRetry,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            else -> {
                // The row needs at least two floors and at least one table in the unfiltered list,
                // so it stays visible when the chosen floor has no tables and the user can switch
                // back.
                if (state.floors.size > 1 && state.tables.isNotEmpty()) {
                    FloorFilterRow(
                        floors = state.floors,
                        selectedFloorUuid = state.selectedFloorUuid,
                        onSelected = onFloorSelected
                    )
                    Spacer(Modifier.height(12.dp))
                }

                // This single empty state covers both no tables at all and a floor filter that
                // matches nothing.
                if (tables.isEmpty()) {
                    SwposEmptyState(
                        icon = Icons.Default.TableRestaurant,
                        title = stringResource(R.string.tables_none),
                        subtitle = stringResource(R.string.tables_none_hint),
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // Adaptive fits as many columns as allow each at least 148dp, counting 12dp
                    // gaps. For example, 400dp of width gives (400+12)/(148+12), which truncates
                    // to 2 columns of (400-12)/2 = 194dp each. weight(1f) gives the grid the
                    // height left under the header and filter row.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 148.dp),
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        // Items are keyed by uuid, so tiles keep their identity across reloads and
                        // filter changes; uuids must be unique within the list, because lazy
                        // layouts reject duplicate keys.
                        items(tables, key = { it.uuid }) { table ->
                            TableGridButton(
                                table = table,
                                selected = table.uuid == state.selectedTableUuid,
                                onClick = { onTableClick(table) },
                                onLongClick = { onTableLongClick(table) }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FloorFilterRow(
    floors: List<RestaurantFloor>,
    selectedFloorUuid: String?,
    onSelected: (String?) -> Unit
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The All chip maps to null, which clears the filter and is selected exactly when no floor
        // uuid is set.
        item(key = "all") {
            FloorChip(
                label = stringResource(R.string.common_all),
                selected = selectedFloorUuid == null,
                onClick = { onSelected(null) }
            )
        }
        // Chips appear in the order of state.floors, and tapping one sends its uuid to
        // onFloorSelected.
        items(floors, key = { it.uuid }) { floor ->
            FloorChip(
                label = floor.name,
                selected = floor.uuid == selectedFloorUuid,
                onClick = { onSelected(floor.uuid) }
            )
        }
    }
}

@Composable
internal fun FloorChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Giving Surface an onClick makes the whole chip tappable, and heightIn keeps it at least 48dp
    // tall. A selected chip is navy with no border, while the others use the surface colour with a
    // 1dp border.
    Surface(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(24.dp),
        color = if (selected) SwposUi.navy else SwposUi.surface,
        border = if (selected) null else BorderStroke(1.dp, SwposUi.border)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) Color.White else SwposUi.text,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TableGridButton(
    table: RestaurantTable,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    val seatsLabel = stringResource(R.string.tables_seats, table.seats)
    // listOfNotNull drops a missing floor or location name. For example, a seats label S,
    // floorName "Main" and a null locationName give "S · Main".
    val subtitle = listOfNotNull(seatsLabel, table.floorName, table.locationName)
        .joinToString(" · ")
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 112.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) SwposUi.navy else SwposUi.surface,
        border = if (selected) null else BorderStroke(1.dp, SwposUi.border)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Long table names wrap to two lines and are then cut with an ellipsis, and heightIn
            // lets the tile grow past 112dp to fit them.
            Text(
                text = table.name,
                style = MaterialTheme.typography.titleLarge,
                color = if (selected) Color.White else SwposUi.text,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = if (selected) Color.White.copy(alpha = 0.78f) else SwposUi.muted,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
