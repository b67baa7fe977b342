/*
 * Shows the held sales as a filterable list of cards, with date pickers and a delete confirmation
 * drawn over it. State flows one way: HoldListScreen collects the view model's uiState and passes
 * slices of it, plus callbacks, down to HoldFilters, HoldDateField and HeldSaleCard. Their events
 * go back to view-model methods, and the next emitted state redraws the screen. Only the two
 * date-picker visibility flags are held locally. Resume skips the view model and hands the sale id
 * to the POS destination through its SavedStateHandle under "resumeHeldId". Dates cross between
 * LocalDate and the picker's epoch milliseconds at UTC midnight, in both directions.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DatePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.data.HeldSaleRow
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.util.Money
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.US keeps month abbreviations and AM/PM markers in English whatever the device locale. No
 * year is shown; an hour of 14 with minute 5 renders its time part as "2:05 PM".
 */
private val HELD_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
/**
 * Matches only second precision with a literal T and no zone or offset. A value with fractional
 * seconds or an offset fails to parse, and formatHeldDate then shows the raw string.
 */
private val HELD_PARSE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/**
 * Two-digit day, short month, four-digit year. Day 3 of March shows as "03 Mar" followed by the
 * year.
 */
private val DATE_FIELD_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)

/**
 * Held sales list.
 *
 * Filterable by customer name / mobile, sales id, and an optional from/to date range. Each
 * card exposes Print, Resume and Delete actions.
 */
@Composable
fun HoldListScreen(
    navController: NavHostController,
    viewModel: HoldListViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // holds the last value emitted while the screen was visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The picker flags live only in remember, not in the view model, so a configuration change
    // closes an open picker.
    var showFromPicker by remember { mutableStateOf(false) }
    var showToPicker by remember { mutableStateOf(false) }

    // Loads the list when the screen first enters composition.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }
    // Also reloads on every resume, so coming back to this screen refreshes the list. On first
    // entry both this and the LaunchedEffect above can fire, giving two refreshes.
    LifecycleResumeEffect(Unit) {
        viewModel.refresh()
        // Nothing needs undoing on pause; LifecycleResumeEffect requires this block to end the
        // effect.
        onPauseOrDispose { }
    }

    // The outer Box lets the date pickers and the delete dialog draw over the column as
    // full-screen layers.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SwposUi.bg)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The count is heldSales.size, the same list the cards show, so it counts only what
            // the current state lists.
            SwposHeader(
                title = stringResource(R.string.hold_title),
                subtitle = stringResource(R.string.hold_count, state.heldSales.size),
                onBack = { navController.popBackStack() },
            )

            Spacer(Modifier.height(12.dp))

            // Text edits go straight to view-model handlers. The date fields only open the local
            // pickers, and the clear callbacks pass null to remove that bound.
            HoldFilters(
                state = state,
                onCustomerNameChange = viewModel::onCustomerNameChange,
                onCustomerMobileChange = viewModel::onCustomerMobileChange,
                onSalesIdChange = viewModel::onSalesIdChange,
                onFromClick = { showFromPicker = true },
                onToClick = { showToPicker = true },
                onClearFrom = { viewModel.onFromDateChange(null) },
                onClearTo = { viewModel.onToDateChange(null) },
                onClearFilters = viewModel::clearFilters,
            )

            // A null or blank message renders nothing, spacer included. A present message is
            // coloured danger when printMessageIsError is set, otherwise accent.
            state.printMessage?.takeIf { it.isNotBlank() }?.let { message ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (state.printMessageIsError) SwposUi.danger else SwposUi.accent,
                )
            }

            Spacer(Modifier.height(12.dp))

            // The empty state picks its copy from filtersActive: "no match" title and hint while
            // filters are on, the plain empty-list text otherwise.
            if (state.heldSales.isEmpty()) {
                SwposEmptyState(
                    icon = Icons.Filled.PauseCircle,
                    title = stringResource(
                        if (state.filtersActive) R.string.hold_none_match else R.string.hold_none,
                    ),
                    subtitle = stringResource(
                        if (state.filtersActive) R.string.hold_none_match_hint else R.string.hold_none_hint,
                    ),
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id ties each card's composition to its sale as rows come and go.
                    // Ids must be unique within the list, because LazyColumn rejects a repeated
                    // key. State decides printEnabled row by row.
                    items(state.heldSales, key = { it.id }) { sale ->
                        HeldSaleCard(
                            row = sale,
                            printEnabled = state.printingId == null,
                            onResume = { openHeldSaleOnPos(navController, sale.id) },
                            onPrint = { viewModel.printHold(sale.id) },
                            onDelete = { viewModel.requestDelete(sale.id) },
                        )
                    }
                }
            }
        }

        // The picker opens on the current from bound, or today if there is none. Confirm stores
        // the date and closes; dismiss only closes and leaves the bound unchanged.
        if (showFromPicker) {
            HoldDatePickerDialog(
                initialDate = state.fromDate ?: LocalDate.now(),
                onDismiss = { showFromPicker = false },
                onConfirm = { date ->
                    viewModel.onFromDateChange(date)
                    showFromPicker = false
                },
            )
        }
        // Same flow as the from picker, seeded from toDate and writing through onToDateChange.
        if (showToPicker) {
            HoldDatePickerDialog(
                initialDate = state.toDate ?: LocalDate.now(),
                onDismiss = { showToPicker = false },
                onConfirm = { date ->
                    viewModel.onToDateChange(date)
                    showToPicker = false
                },
            )
        }

        // The dialog shows whenever pendingDeleteId is non-null and stays until state clears it.
        // Tapping outside or Cancel calls dismissDelete; Delete calls confirmDelete.
        if (state.pendingDeleteId != null) {
            AlertDialog(
                onDismissRequest = viewModel::dismissDelete,
                title = { Text(stringResource(R.string.hold_delete_title)) },
                text = { Text(stringResource(R.string.hold_delete_message)) },
                confirmButton = {
                    TextButton(onClick = viewModel::confirmDelete) {
                        Text(stringResource(R.string.hold_delete))
                    }
                },
                dismissButton = {
                    TextButton(onClick = viewModel::dismissDelete) {
                        Text(stringResource(R.string.action_cancel))
                    }
                },
            )
        }
    }
}

/**
 * Stateless filter panel: every value is read from state and every edit is reported through a
 * callback. Typed text therefore appears only after the view model writes it back into state. The
 * Clear action shows only while filtersActive is true, and one tap calls clearFilters for text and
 * dates together.
 */
@Composable
private fun HoldFilters(
    state: HoldListUiState,
    onCustomerNameChange: (String) -> Unit,
    onCustomerMobileChange: (String) -> Unit,
    onSalesIdChange: (String) -> Unit,
    onFromClick: () -> Unit,
    onToClick: () -> Unit,
    onClearFrom: () -> Unit,
    onClearTo: () -> Unit,
    onClearFilters: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Name and mobile split the row equally through weight(1f).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AppTextField(
                value = state.customerName,
                onValueChange = onCustomerNameChange,
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.hold_filter_customer_name),
                singleLine = true,
            )
            AppTextField(
                value = state.customerMobile,
                onValueChange = onCustomerMobileChange,
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.hold_filter_customer_mobile),
                singleLine = true,
            )
        }
        // The sales-id field takes the full width below the customer fields.
        AppTextField(
            value = state.salesId,
            onValueChange = onSalesIdChange,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.hold_filter_sales_id),
            singleLine = true,
        )
        // The from and to fields share one row at equal weight, centred vertically so the clear
        // buttons line up.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HoldDateField(
                label = stringResource(R.string.sales_from),
                date = state.fromDate,
                onClick = onFromClick,
                onClear = onClearFrom,
                modifier = Modifier.weight(1f),
            )
            HoldDateField(
                label = stringResource(R.string.sales_to),
                date = state.toDate,
                onClick = onToClick,
                onClear = onClearTo,
                modifier = Modifier.weight(1f),
            )
        }
        if (state.filtersActive) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // heightIn(min = 48.dp) keeps the button's touch target at 48 dp.
                TextButton(onClick = onClearFilters, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(
                        text = stringResource(R.string.hold_filter_clear),
                        color = SwposUi.navy,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * The whole surface is one click target that opens the picker. A null date reads as the "all"
 * label, meaning no bound, and hides the clear button.
 */
@Composable
private fun HoldDateField(
    label: String,
    date: LocalDate?,
    onClick: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, SwposUi.border),
    ) {
        // The end padding is only 4 dp because the trailing 48 dp clear button already surrounds
        // its icon with space.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.DateRange,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = SwposUi.navy,
            )
            // weight(1f) gives the label column the leftover width so a long date ellipsizes
            // instead of pushing the clear button off the field.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = label, style = MaterialTheme.typography.labelSmall, color = SwposUi.muted)
                Text(
                    text = date?.format(DATE_FIELD_FORMAT) ?: stringResource(R.string.common_all),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    color = SwposUi.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (date != null) {
                // This IconButton sits inside the clickable Surface. It consumes its own tap, so
                // clearing the date does not also open the picker.
                IconButton(onClick = onClear, modifier = Modifier.size(48.dp)) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = stringResource(R.string.hold_filter_clear),
                        tint = SwposUi.muted,
                    )
                }
            }
        }
    }
}

/**
 * Draws its own scrim and card inside the screen's Box rather than opening a separate dialog
 * window. It converts dates at UTC midnight in both directions, matching DatePickerState's
 * UTC-based millis. Converting with a zone west of UTC would move the picked date back by a day.
 * Confirm with no selection does nothing and keeps the dialog open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HoldDatePickerDialog(
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    // The initial LocalDate becomes its 00:00 UTC instant in millis. The state is remembered
    // without keys, so a later initialDate does not reset an open picker.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialDate
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli(),
    )
    Box(modifier = Modifier.fillMaxSize()) {
        // The scrim fills the Box at 50% black, and any tap that reaches it dismisses the picker.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(onClick = onDismiss),
        )
        // Modifier order matters: padding, then widthIn(max = 520.dp), then fillMaxWidth. On a
        // narrow screen the card fills the width minus 24 dp on each side; on a wide one it stops
        // at 520 dp, centred.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                // Swallows taps so they don't reach the dismissing scrim.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
            shape = RoundedCornerShape(12.dp),
            color = SwposUi.surface,
            border = androidx.compose.foundation.BorderStroke(1.dp, SwposUi.border),
        ) {
            Column {
                DatePicker(state = state)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text(stringResource(R.string.action_cancel))
                    }
                    TextButton(
                        modifier = Modifier.heightIn(min = 48.dp),
                        onClick = {
                            val millis = state.selectedDateMillis
                            if (millis != null) {
                                // Reading the millis back at UTC returns the same calendar day the
                                // user tapped, the inverse of the conversion used for
                                // initialSelectedDateMillis.
                                val picked = Instant.ofEpochMilli(millis)
                                    .atZone(ZoneOffset.UTC)
                                    .toLocalDate()
                                onConfirm(picked)
                            }
                        },
                    ) {
                        Text(stringResource(R.string.action_ok))
                    }
                }
            }
        }
    }
}

/**
 * Stateless card: it builds the title, detail line and subtotal from the row, and every action is
 * passed in as a callback.
 */
@Composable
internal fun HeldSaleCard(
    row: HeldSaleRow,
    printEnabled: Boolean,
    onResume: () -> Unit,
    onPrint: () -> Unit,
    onDelete: () -> Unit,
) {
    // A null or blank display name falls back to the walk-in label.
    val customerTitle = row.customerDisplayName?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.common_walk_in)
    // The detail line joins item count, formatted creation time and sales id with "  ·  ". An
    // itemCount of 1 uses the singular resource; any other count, 0 included, uses the plural
    // resource formatted with that number.
    val detail = buildString {
        append(
            if (row.itemCount == 1) stringResource(R.string.hold_item_one)
            else stringResource(R.string.hold_item_many, row.itemCount),
        )
        append("  ·  ")
        // If createdAt cannot be parsed, the raw string appears here unchanged.
        append(formatHeldDate(row.createdAt))
        append("  ·  ")
        append(stringResource(R.string.hold_sales_id, row.id))
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, SwposUi.border),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(SwposUi.chip),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.PauseCircle,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = SwposUi.pending,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = customerTitle,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = SwposUi.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only null skips the phone line. Unlike the name, a blank phone is not
                    // filtered, so it still takes up a spacer and an empty line.
                    row.customerPhone?.let { phone ->
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = phone,
                            style = MaterialTheme.typography.bodyMedium,
                            color = SwposUi.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.bodyMedium,
                        color = SwposUi.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The subtotal column has no weight, so it keeps its full width and the name and
                // detail column ellipsizes instead.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = Money.centsToDisplay(row.subtotalCents),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = SwposUi.navy,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When printing is disabled, the icon tint and text colour are switched to muted
                // by hand. Colours set explicitly on those children override the button's own
                // disabled content colour.
                TextButton(
                    enabled = printEnabled,
                    onClick = onPrint,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Print,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (printEnabled) SwposUi.navy else SwposUi.muted,
                    )
                    Spacer(Modifier.size(4.dp))
                    Text(
                        text = stringResource(R.string.hold_print),
                        color = if (printEnabled) SwposUi.navy else SwposUi.muted,
                    )
                }
                // Resume is always enabled; it navigates without going through the view model.
                TextButton(
                    onClick = onResume,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(stringResource(R.string.hold_resume))
                }
                // Delete only requests deletion. The actual delete runs from the confirmation
                // dialog through confirmDelete.
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(stringResource(R.string.hold_delete), color = SwposUi.danger)
                }
            }
        }
    }
}

/** Hands the held sale id to the POS entry, reusing it from the back stack when present. */
internal fun openHeldSaleOnPos(navController: NavHostController, holdId: Long) {
    // getBackStackEntry throws when the route is not on the back stack. runCatching turns that
    // into null so the else branch can navigate instead.
    val posEntry = runCatching { navController.getBackStackEntry(Screen.Pos.route) }.getOrNull()
    if (posEntry != null) {
        // The id is written to POS's own SavedStateHandle before popping. popBackStack with
        // inclusive = false then removes every entry above POS, this screen included.
        posEntry.savedStateHandle["resumeHeldId"] = holdId
        navController.popBackStack(Screen.Pos.route, inclusive = false)
    } else {
        // With no POS entry, navigate to it and pop HoldList inclusively, so Back from POS does
        // not return here. launchSingleTop stops a second POS entry from stacking.
        navController.navigate(Screen.Pos.route) {
            popUpTo(Screen.HoldList.route) { inclusive = true }
            launchSingleTop = true
        }
        // navigate updates the back stack before returning, so this lookup finds the new POS
        // entry, and the id is set after navigation instead of before.
        navController.getBackStackEntry(Screen.Pos.route).savedStateHandle["resumeHeldId"] = holdId
    }
}

/**
 * Parses with HELD_PARSE and reformats with HELD_TIME_FORMAT. Any exception returns the input
 * as-is, so a card always shows some time text.
 */
private fun formatHeldDate(raw: String): String {
    return try {
        LocalDateTime.parse(raw, HELD_PARSE).format(HELD_TIME_FORMAT)
    } catch (_: Exception) {
        raw
    }
}
