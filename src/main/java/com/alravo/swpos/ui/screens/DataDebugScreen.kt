/*
 * Renders a two-pane database browser driven by DataDebugViewModel. The screen collects one
 * DataDebugUiState and derives a case-insensitive filtered copy of its rows from the query, then
 * passes both to a stats strip, a table sidebar and a table pane. Table taps and query edits go
 * back to the view model through selectTable and onQueryChange. The open-row index lives only in
 * this screen and is cleared whenever the selected table changes. The pane picks a loading,
 * no-rows, no-match or spreadsheet state, and tapping a sheet row draws a detail overlay above
 * everything until it is dismissed.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.ui.RememberImmersiveMode
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposUi

/**
 * Data inspector: pick a table, search its rows, and read them as a
 * spreadsheet. Tapping a row opens an overlay showing the full row.
 */
@Composable
fun DataDebugScreen(
    navController: NavHostController,
    viewModel: DataDebugViewModel = viewModel()
) {
    RememberImmersiveMode()
    // Each new state emission recomposes the screen from this single snapshot. Collection pauses
    // while the lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Which row (by index) in the currently-displayed (filtered) row set has its
    // detail overlay open, or null — resets whenever the selected table changes.
    var selectedRowIndex by remember { mutableStateOf<Int?>(null) }
    val selectedTable = uiState.selectedTable
    // The effect is keyed on the table name, so it runs on first composition and again each time a
    // different table is chosen. Re-selecting the same table keeps the open row. Without this
    // reset, an index taken from the old table's rows would open an unrelated row in the new
    // table.
    LaunchedEffect(selectedTable) { selectedRowIndex = null }
    val rows = uiState.rows
    val query = uiState.query
    // Filtering is recomputed only when the rows or the query change.
    val filteredRows = remember(rows, query) {
        // Leading and trailing spaces are dropped, so a query of "  ab " searches for "ab", and a
        // blank query returns the rows list itself. Otherwise a row is kept when any non-null cell
        // contains the needle ignoring case, so "AB" matches a cell "tab". Null cells never match,
        // and column names are not searched.
        val needle = query.trim()
        if (needle.isEmpty()) rows
        else rows.filter { row -> row.values.any { value -> value != null && value.contains(needle, ignoreCase = true) } }
    }

    // The main column and the row overlay are siblings in this Box, so the overlay can cover the
    // whole screen, header included.
    Box(
        Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
    ) {
        // The safeDrawing insets keep the header and panes clear of system bars and display
        // cutouts before the 16dp/8dp padding is added.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SwposHeader(
                title = stringResource(R.string.data_title),
                onBack = { navController.popBackStack() },
                subtitle = stringResource(R.string.data_subtitle)
            )

            // Rows shows the state's rowCount, while Showing counts the filtered list, so the two
            // differ once a query narrows the rows. Tables and Columns are plain list sizes.
            DataKpiRow(
                tableCount = uiState.tableNames.size,
                rowCount = uiState.rowCount,
                columnCount = uiState.columnNames.size,
                showingCount = filteredRows.size
            )

            // The no-tables state appears only after loading ends. An empty table list during a
            // load falls through to the pane, which shows its spinner instead.
            if (uiState.tableNames.isEmpty() && !uiState.isLoading) {
                SwposEmptyState(
                    icon = Icons.Filled.Storage,
                    title = stringResource(R.string.data_no_tables),
                    subtitle = stringResource(R.string.data_no_tables_hint),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )
            } else {
                // weight(1f) gives the sidebar and pane all the height left under the header and
                // the stats strip.
                Row(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The sidebar has a fixed 240dp width, and the pane takes the rest. Selection
                    // is owned by the view model; the sidebar only reports which name was tapped.
                    DataTableSidebar(
                        tableNames = uiState.tableNames,
                        tableCounts = uiState.tableCounts,
                        selectedTable = selectedTable,
                        onSelectTable = viewModel::selectTable,
                        modifier = Modifier
                            .width(240.dp)
                            .fillMaxHeight()
                    )
                    // A row tap only stores the filtered index locally. No view model call is
                    // made, so opening a row never reloads data.
                    DataTablePane(
                        uiState = uiState,
                        filteredRows = filteredRows,
                        selectedRowIndex = selectedRowIndex,
                        onQueryChange = viewModel::onQueryChange,
                        onRowClick = { index -> selectedRowIndex = index },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            }
        }

        // The delegated var is copied into a local val so the null check can smart-cast it to Int.
        // The index points into filteredRows, not the full table. If it lies past the end after
        // the list shrinks, getOrNull yields null and no overlay is drawn, although the index
        // stays set.
        val rowIndex = selectedRowIndex
        if (rowIndex != null) {
            val row = filteredRows.getOrNull(rowIndex)
            if (row != null) {
                // rowNumber is the 1-based position in the filtered list, so it matches the #
                // column of the tapped sheet row rather than the row's place in the table.
                DataRowDetailOverlay(
                    tableName = selectedTable,
                    rowNumber = rowIndex + 1,
                    columnNames = uiState.columnNames,
                    row = row,
                    onDismiss = { selectedRowIndex = null }
                )
            }
        }
    }
}

/** Four compact KPI cards — Tables / Rows / Columns / Showing (count of filtered rows). */
@Composable
private fun DataKpiRow(
    tableCount: Int,
    rowCount: Int,
    columnCount: Int,
    showingCount: Int
) {
    // Each card has weight 1f, so the four tiles split the width into equal quarters whatever
    // their text length.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        DataKpiCard(
            label = stringResource(R.string.data_stat_tables),
            value = tableCount.toString(),
            modifier = Modifier.weight(1f)
        )
        DataKpiCard(
            label = stringResource(R.string.data_stat_rows),
            value = rowCount.toString(),
            modifier = Modifier.weight(1f)
        )
        DataKpiCard(
            label = stringResource(R.string.data_stat_columns),
            value = columnCount.toString(),
            modifier = Modifier.weight(1f)
        )
        DataKpiCard(
            label = stringResource(R.string.data_stat_showing),
            value = showingCount.toString(),
            emphasize = true,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Draws one stat tile: a single-line muted label over a single-line bold value. Both ellipsize
 * instead of wrapping, and the 64dp minimum height keeps short tiles level. The emphasize flag
 * only switches the value colour to navy, which the Showing tile uses.
 */
@Composable
private fun DataKpiCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    emphasize: Boolean = false
) {
    Surface(
        modifier = modifier.heightIn(min = 64.dp),
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = BorderStroke(1.dp, SwposUi.border),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                color = SwposUi.muted,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                value,
                style = MaterialTheme.typography.titleLarge,
                color = if (emphasize) SwposUi.navy else SwposUi.text,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Left rail: the table list, each with its row count. */
@Composable
private fun DataTableSidebar(
    tableNames: List<String>,
    tableCounts: Map<String, Int>,
    selectedTable: String?,
    onSelectTable: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = BorderStroke(1.dp, SwposUi.border),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(Modifier.fillMaxSize()) {
            Text(
                stringResource(R.string.data_tables),
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.labelLarge,
                color = SwposUi.navy,
                fontWeight = FontWeight.SemiBold
            )
            HorizontalDivider(color = SwposUi.border)
            // The list fills the space under the title and divider and scrolls on its own when
            // there are more tables than fit.
            LazyColumn(Modifier.fillMaxSize()) {
                // Items are keyed by table name, so each row keeps its identity when the list
                // changes. Table names must therefore be unique, because LazyColumn rejects
                // duplicate keys.
                itemsIndexed(tableNames, key = { _, name -> name }) { index, name ->
                    val selected = name == selectedTable
                    // The shape is applied only to the 4dp accent bar. With three tables, index 0
                    // gets rounded top corners, index 2 rounded bottom corners and index 1 square
                    // corners. A single table gets all four corners rounded.
                    val shape = when {
                        tableNames.size == 1 -> RoundedCornerShape(12.dp)
                        index == 0 -> RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                        index == tableNames.lastIndex -> RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp)
                        else -> RoundedCornerShape(0.dp)
                    }
                    // A selected row gets an 8% navy tint behind its whole width. Tapping calls
                    // onSelectTable even for the table that is already selected.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .height(IntrinsicSize.Min)
                            .background(if (selected) SwposUi.navy.copy(alpha = 0.08f) else SwposUi.surface)
                            .clickable { onSelectTable(name) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The accent bar is transparent when the row is not selected, but it still
                        // takes 4dp, so table names line up whether or not their row is selected.
                        Box(
                            Modifier
                                .width(4.dp)
                                .fillMaxHeight()
                                .background(
                                    shape = shape,
                                    color = if (selected) SwposUi.navy else Color.Transparent
                                )
                        )
                        Text(
                            name,
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (selected) SwposUi.navy else SwposUi.text,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Box(Modifier.padding(end = 12.dp)) {
                            // A table missing from tableCounts shows a dash instead of a number.
                            Text(
                                tableCounts[name]?.toString() ?: "—",
                                style = MaterialTheme.typography.labelSmall,
                                color = SwposUi.muted
                            )
                        }
                    }
                    // Dividers go only between items, so the last table has no trailing line.
                    if (index != tableNames.lastIndex) {
                        HorizontalDivider(color = SwposUi.border)
                    }
                }
            }
        }
    }
}

/** Right pane: search box, a row-cap note when the table has more than 200 rows, then the spreadsheet / empty / loading states. */
@Composable
private fun DataTablePane(
    uiState: DataDebugUiState,
    filteredRows: List<Map<String, String?>>,
    selectedRowIndex: Int?,
    onQueryChange: (String) -> Unit,
    onRowClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = BorderStroke(1.dp, SwposUi.border),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The query is only reported upward; the filtering itself happens in
                // DataDebugScreen. The field is disabled while loading or when the table has no
                // rows, so no query can be typed then.
                AppTextField(
                    value = uiState.query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.weight(1f),
                    label = stringResource(R.string.data_search),
                    singleLine = true,
                    enabled = !uiState.isLoading && uiState.rows.isNotEmpty()
                )
            }
            // The test uses rowCount, not the list size. For example, rowCount 201 shows the note
            // and rowCount 200 does not.
            if (uiState.rowCount > 200) {
                Text(
                    text = stringResource(R.string.data_showing_cap),
                    style = MaterialTheme.typography.bodySmall,
                    color = SwposUi.pending
                )
            }

            when {
                // Branch order matters. Loading is checked first, so old rows are never shown
                // during a load. Next comes the unfiltered rows being empty, then the filter
                // removing every row; for example, 10 rows with a query none of them contain reach
                // the third branch.
                uiState.isLoading -> {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = SwposUi.navy)
                            Spacer(Modifier.height(12.dp))
                            Text(
                                text = stringResource(R.string.data_loading),
                                style = MaterialTheme.typography.bodyMedium,
                                color = SwposUi.muted
                            )
                        }
                    }
                }
                uiState.rows.isEmpty() -> {
                    SwposEmptyState(
                        icon = Icons.Filled.TableChart,
                        title = stringResource(R.string.data_no_rows),
                        subtitle = stringResource(R.string.data_no_rows_hint),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
                filteredRows.isEmpty() -> {
                    SwposEmptyState(
                        icon = Icons.Filled.SearchOff,
                        title = stringResource(R.string.data_no_match),
                        subtitle = stringResource(R.string.data_no_match_hint),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
                else -> {
                    DataSpreadsheet(
                        columnNames = uiState.columnNames,
                        rows = filteredRows,
                        selectedRowIndex = selectedRowIndex,
                        onRowClick = onRowClick,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
            }
        }
    }
}

/** The horizontally-scrollable sheet: a fixed header row + a vertically-scrolling body, both sized to one shared content width. */
@Composable
private fun DataSpreadsheet(
    columnNames: List<String>,
    rows: List<Map<String, String?>>,
    selectedRowIndex: Int?,
    onRowClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The header Box and the body Box share this one ScrollState, so scrolling either one sideways
    // moves both and the columns stay aligned.
    val horizontal = rememberScrollState()
    // The width is the index column plus one fixed-width column per name. For example, three
    // columns give 56 + 3 × 156 = 524dp.
    val contentWidth = DataIndexWidth + DataColWidth * columnNames.size
    Column(modifier) {
        // The header sits outside the LazyColumn, so it stays in place while the body scrolls
        // vertically.
        Box(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(horizontal)
        ) {
            DataSheetHeader(columnNames, contentWidth)
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .horizontalScroll(horizontal)
        ) {
            // The explicit width gives each row's fillMaxWidth the same bound as the header. Zebra
            // backgrounds and click areas then span every column.
            LazyColumn(Modifier.width(contentWidth)) {
                // Items carry no keys, so they are tracked by position. The index passed down is
                // the position in the filtered list.
                itemsIndexed(rows) { index, row ->
                    DataSheetRow(
                        index = index,
                        columns = columnNames,
                        row = row,
                        selected = index == selectedRowIndex,
                        onClick = { onRowClick(index) }
                    )
                }
            }
        }
    }
}

@Composable
private fun DataSheetHeader(columnNames: List<String>, width: Dp) {
    // The navy band spans the full content width, so it scrolls together with the body.
    Row(
        Modifier
            .width(width)
            .background(SwposUi.navy)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The # header uses the index width, so it sits above the body's row-number cells.
        DataHeaderCell("#", DataIndexWidth)
        for (column in columnNames) {
            DataHeaderCell(column, DataColWidth)
        }
    }
}

@Composable
private fun DataHeaderCell(text: String, width: Dp) {
    // Long column names are cut to one line with an ellipsis, so header height never depends on
    // name length.
    Text(
        text,
        modifier = Modifier
            .width(width)
            .padding(horizontal = 8.dp),
        style = MaterialTheme.typography.labelSmall,
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun DataSheetRow(
    index: Int,
    columns: List<String>,
    row: Map<String, String?>,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Selection wins over the zebra stripes. Otherwise index 0 uses the surface colour, index 1
    // the chip colour, and so on alternately.
    val background = when {
        selected -> DataRowSelected
        index % 2 == 0 -> SwposUi.surface
        else -> SwposUi.chip
    }
    // The semantics flag lets accessibility services report the highlighted row as selected,
    // matching the colour change.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(background)
            .clickable(onClick = onClick)
            .semantics { this.selected = selected },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The number shown is the 1-based position in the filtered list, drawn muted.
        DataBodyCell((index + 1).toString(), DataIndexWidth, muted = true)
        for (column in columns) {
            // A column missing from the map and a column whose value is null both give null here,
            // and both render as the null placeholder.
            DataBodyCell(row[column], DataColWidth)
        }
    }
}

@Composable
private fun DataBodyCell(value: String?, width: Dp, muted: Boolean = false) {
    // A null value shows the common_null string in italic and muted colour. The muted flag only
    // changes the colour, so the index cell is always muted but never italic.
    Text(
        text = value ?: stringResource(R.string.common_null),
        modifier = Modifier
            .width(width)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
        color = if (value != null && !muted) SwposUi.text else SwposUi.muted,
        fontFamily = FontFamily.Monospace,
        fontStyle = if (value == null) FontStyle.Italic else FontStyle.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Full-screen overlay with a vertically-scrollable list of every column's value
 * for the selected row. The outer clickable scrim dismisses; the inner Surface
 * consumes its own taps via a remembered [MutableInteractionSource] with
 * `indication = null`.
 */
@Composable
private fun DataRowDetailOverlay(
    tableName: String?,
    rowNumber: Int,
    columnNames: List<String>,
    row: Map<String, String?>,
    onDismiss: () -> Unit
) {
    // zIndex(4f) makes this layer draw and take touches above the main column in the parent Box.
    Box(
        Modifier
            .fillMaxSize()
            .zIndex(4f)
    ) {
        // The half-transparent black scrim covers the screen, and any tap on it closes the
        // overlay.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(onClick = onDismiss)
        )
        // The interaction source is remembered so the card's no-op clickable keeps it across
        // recompositions. With indication = null, taps on the card show no ripple and never reach
        // the scrim behind it.
        val interactionSource = remember { MutableInteractionSource() }
        // Padding comes before widthIn, so the 24dp margin is taken first and the 560dp cap
        // applies to what is left. On a 1000dp-wide screen the card is 560dp; on a 400dp screen it
        // is 352dp.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {}
                ),
            shape = RoundedCornerShape(12.dp),
            color = SwposUi.surface,
            border = BorderStroke(1.dp, SwposUi.border),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(
                    stringResource(R.string.data_row_detail),
                    style = MaterialTheme.typography.titleLarge,
                    color = SwposUi.text,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "$tableName · ${stringResource(R.string.data_row_number, rowNumber)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = SwposUi.muted,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.height(12.dp))
                // The values list is capped at 420dp and scrolls inside the card when a row is
                // tall. Its scroll state lives inside the overlay, so it starts at the top each
                // time a row is opened.
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The loop walks columnNames, not the map's keys, so values appear in the same
                    // order as the sheet. Map entries without a matching column name are not
                    // shown.
                    for (column in columnNames) {
                        val value = row[column]
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(SwposUi.chip, RoundedCornerShape(8.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = column,
                                style = MaterialTheme.typography.labelSmall,
                                color = SwposUi.navy,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace
                            )
                            // Unlike the one-line sheet cell, the full value is shown here with no
                            // line limit and wraps.
                            Text(
                                text = value ?: stringResource(R.string.common_null),
                                style = MaterialTheme.typography.bodyMedium,
                                color = if (value == null) SwposUi.muted else SwposUi.text,
                                fontFamily = FontFamily.Monospace,
                                fontStyle = if (value == null) FontStyle.Italic else FontStyle.Normal
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The Close button calls the same onDismiss as the scrim. The 48dp minimum height
                // keeps it a comfortable touch target.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.End)
                        .heightIn(min = 48.dp),
                    content = ComposableSingletonsDataDebugScreen.lambda776313677
                )
            }
        }
    }
}

// Selected-row highlight and the spreadsheet's column widths.
private val DataRowSelected = Color(0xFFDBEAFE)
/**
 * Every header and body cell uses these widths, which is what keeps columns aligned. For example,
 * five columns give a content width of 56 + 5 × 156 = 836dp.
 */
private val DataColWidth: Dp = 156.dp
private val DataIndexWidth: Dp = 56.dp
