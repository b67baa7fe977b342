/*
 * Customer browser: a search over name and phone, results two to a row (CustomerItemRow) with an
 * A-Z index bar beside them that jumps the list to the first name under the finger
 * (trackLetterDrag), and one form shared by create and edit. In edit mode the form also shows the
 * customer's group, balance and points and where the record came from, whether it still waits to
 * sync, and a resync button. All state lives in CustomerViewModel; the screen only draws it and
 * forwards input. Text is typed on the app's own keyboard (AppTextField), so the page reserves
 * room for it at the bottom.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.keyboard.virtualKeyboardReserve
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money
import kotlinx.coroutines.launch

/** Text and secondary-text colours of the customer screen (read by its ComposableSingletons). */
internal val CustomerText: Color = SwposUi.text
/**
 * Muted colour for secondary lines: the count, phone, balance and points, origin text and letters
 * that are not highlighted.
 */
internal val CustomerMuted: Color = SwposUi.muted

/**
 * The bar always lists all 26 letters, whether or not any customer's name starts with them.
 */
private val INDEX_LETTERS = ('A'..'Z').map { it.toString() }

/**
 * By default the view model comes from viewModel(), so it is shared with anything else using the
 * same ViewModelStoreOwner.
 */
@Composable
fun CustomerScreen(
    navController: NavHostController,
    viewModel: CustomerViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes are not drawn while
    // the screen is stopped.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Safe-drawing insets keep content off system bars and cutouts; the bottom padding adds the
    // app keyboard's reserve so fields and buttons stay above it.
    Column(
        Modifier.fillMaxSize().background(SwposUi.bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp + virtualKeyboardReserve()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Back first closes an open form and stays on the screen; only from the browser does
            // it pop the navigation stack.
            IconButton(
                onClick = { if (state.isFormVisible) viewModel.cancelForm() else navController.popBackStack() },
                content = ComposableSingletonsCustomerScreen.lambda780846890,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.customer_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = CustomerText,
                )
                // The count is of the current search results, so it shrinks as the query narrows.
                Text(stringResource(R.string.customer_count, state.searchResults.size), color = CustomerMuted)
            }
            // The new-customer button is hidden while a form is open, so only one form exists at a
            // time.
            if (!state.isFormVisible) {
                Button(
                    onClick = viewModel::startNewCustomer,
                    colors = ButtonDefaults.buttonColors(containerColor = SwposUi.navy),
                    content = ComposableSingletonsCustomerScreen.lambda1893198303,
                )
            }
        }
        // The form replaces the browser rather than covering it; which one shows depends only on
        // isFormVisible.
        if (state.isFormVisible) CustomerForm(state, viewModel) else CustomerBrowser(state, viewModel)
    }
}

/** Search field, the two-column result list and the letter index bar. */
@Composable
private fun CustomerBrowser(state: CustomerUiState, viewModel: CustomerViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each keystroke goes straight to the view model, which owns both the query and the
        // results.
        AppTextField(
            value = state.searchQuery,
            onValueChange = viewModel::onSearchQueryChange,
            modifier = Modifier.weight(1f),
            label = stringResource(R.string.customer_search),
            leadingIcon = ComposableSingletonsCustomerScreen.lambda876887249,
            openKeyboardOnClick = true,
        )
        // Clearing sends an empty query through the same handler as typing, so results refresh the
        // same way.
        if (state.searchQuery.isNotEmpty()) {
            TextButton(
                onClick = { viewModel.onSearchQueryChange("") },
                content = ComposableSingletonsCustomerScreen.lambda519414600,
            )
        }
    }
    // With no results, the empty state tells "no match for this search" apart from "no customers
    // at all".
    if (state.searchResults.isEmpty()) {
        // A query of only spaces counts as not searching, so it shows the no-customers texts.
        val searching = state.searchQuery.isNotBlank()
        SwposEmptyState(
            icon = Icons.Filled.People,
            title = stringResource(if (searching) R.string.customer_no_match else R.string.customer_none),
            subtitle = stringResource(if (searching) R.string.customer_no_match_hint else R.string.customer_none_hint),
            modifier = Modifier.fillMaxSize(),
        )
        // Returning early keeps the list, index bar and their remembered state out of composition,
        // so the scroll position starts fresh when results come back.
        return
    }
    // Results are cut into pairs, one pair per list row; an odd count leaves a single customer in
    // the last pair, e.g. 5 customers give rows [0,1], [2,3], [4]. Recomputed only when the
    // results list changes.
    val pairs = remember(state.searchResults) { state.searchResults.chunked(2) }
    // The row builder is remembered per pairs list, so a new result list gives a new builder;
    // tapping a customer opens it for editing.
    val itemRow = remember(pairs) { CustomerItemRow(pairs, viewModel::startEditCustomer) }
    // One scroll state shared by the list and the index bar's jumps.
    val listState = rememberLazyListState()
    // scrollToItem suspends while the letter callback does not, so the jump is launched in this
    // scope.
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxSize()) {
        // The list takes all width left over by the 24 dp index bar to its right.
        LazyColumn(
            Modifier.weight(1f).fillMaxHeight(),
            state = listState,
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The builder receives the item scope and the row index; it was built with pairs, and
            // there is one list item per pair.
            items(pairs.size) { index -> itemRow(this, index) }
        }
        // The lookup walks the results in list order and takes the first whose listed name starts
        // with the letter, ignoring case; a letter with no match leaves the list where it is.
        LetterIndexBar { letter ->
            // Rows hold two customers each, so the row index is the customer index halved.
            val first = state.searchResults.indexOfFirst { customerName(it).startsWith(letter, ignoreCase = true) }
            // E.g. the first match at customer 5 scrolls to row 2, which holds customers 4 and 5.
            if (first >= 0) scope.launch { listState.scrollToItem(first / 2) }
        }
    }
}

/** A-Z down the side; a press or drag reports the letter under the finger. */
@Composable
private fun LetterIndexBar(onLetterSelected: (String) -> Unit) {
    // The bar's height in pixels, refreshed on every size change, is handed to the drag tracker
    // together with the letters.
    val heightPx = remember { mutableIntStateOf(0) }
    // The letter currently highlighted, or null; the drag tracker receives this state and sets it.
    val active = remember { mutableStateOf<String?>(null) }
    // pointerInput(Unit) keeps one gesture loop for the bar's whole life, so the callback is read
    // through this updated state; a captured lambda would keep searching the first composition's
    // results.
    val latestOnLetterSelected = rememberUpdatedState(onLetterSelected)
    // SpaceEvenly spreads the letters over the full bar height, the same height recorded in
    // heightPx.
    Column(
        Modifier.width(24.dp).fillMaxHeight().padding(start = 4.dp)
            .onSizeChanged { heightPx.intValue = it.height }
            .pointerInput(Unit) {
                // Each gesture, from press to release, is passed to trackLetterDrag with the
                // letters, the height, the selection callback and the highlight state.
                awaitEachGesture { trackLetterDrag(INDEX_LETTERS, heightPx, { latestOnLetterSelected.value(it) }, active) }
            },
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The highlighted letter is drawn bold in navy; the others stay muted.
        INDEX_LETTERS.forEach { letter ->
            Text(
                letter,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = if (letter == active.value) FontWeight.Bold else null,
                color = if (letter == active.value) SwposUi.navy else CustomerMuted,
            )
        }
    }
}

/** One customer in the result list: initial, name, phone, balance and points, pending-sync badge. */
@Composable
internal fun CustomerResultRow(entry: CustomerRow, onClick: () -> Unit, modifier: Modifier) {
    // The whole card is clickable; the caller sets its size and placement through modifier.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, SwposUi.border),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank name falls back to the unnamed string, which then also supplies the avatar's
            // initial.
            val name = customerName(entry).ifBlank { stringResource(R.string.customer_unnamed) }
            Box(Modifier.size(36.dp).background(SwposUi.avatar, CircleShape), contentAlignment = Alignment.Center) {
                // The initial is the first character of the shown name, uppercased.
                Text(name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Long names are cut to one line with an ellipsis so the two cards in a row keep
                // the same layout.
                Text(name, fontWeight = FontWeight.SemiBold, color = CustomerText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The phone line is left out entirely when blank.
                if (entry.phoneNumber.isNotBlank()) Text(entry.phoneNumber, color = CustomerMuted, style = MaterialTheme.typography.bodySmall)
                // The balance is turned into cents before formatting; both steps are Money's.
                Text(
                    stringResource(R.string.customer_balance_points, Money.centsToDisplay(Money.toCents(entry.balance)), entry.points),
                    color = CustomerMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The badge shows only for customers still waiting to sync.
                if (entry.isPendingSync) {
                    Text(stringResource(R.string.customer_pending_sync), color = SwposUi.pending, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** The create / edit form; in edit mode with the customer's details and sync state below it. */
@Composable
private fun CustomerForm(state: CustomerUiState, viewModel: CustomerViewModel) {
    // The form scrolls, so the details section below the buttons stays reachable above the
    // keyboard reserve.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The same fields serve create and edit; only the heading follows isEditMode.
        Text(
            stringResource(if (state.isEditMode) R.string.customer_edit else R.string.customer_new),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = CustomerText,
        )
        // Only the first-name field takes the error state, and it takes it for any form error,
        // whatever field the error concerns.
        AppTextField(
            value = state.formFirstName,
            onValueChange = viewModel::onFormFirstNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.customer_first_name),
            isError = state.formError != null,
            openKeyboardOnClick = true,
        )
        // Phone and address fields never show the error state.
        AppTextField(
            value = state.formPhoneNumber,
            onValueChange = viewModel::onFormPhoneNumberChange,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.customer_phone),
            openKeyboardOnClick = true,
        )
        AppTextField(
            value = state.formAddress1,
            onValueChange = viewModel::onFormAddress1Change,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.customer_address),
            openKeyboardOnClick = true,
        )
        // The error message itself, if any, is shown below the fields.
        state.formError?.let { Text(it, color = SwposUi.danger) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel and save split the row evenly; both hand off to the view model.
            OutlinedButton(
                onClick = viewModel::cancelForm,
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsCustomerScreen.lambda1780452299,
            )
            // Save passes no values; the view model saves from the form state it already holds.
            Button(
                onClick = viewModel::saveCustomer,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = SwposUi.accent),
                content = ComposableSingletonsCustomerScreen.lambda603292873,
            )
        }
        // Read into a local val so the null check lets it be passed on as non-null.
        val customer = state.selectedCustomer
        // Details appear only in edit mode with a selected customer; otherwise the bare form is
        // shown.
        if (state.isEditMode && customer != null) {
            Spacer(Modifier.height(4.dp))
            // Resync is forwarded to the view model for the selected customer; the details section
            // only triggers it.
            CustomerDetails(customer, state.activity, viewModel::resyncSelectedCustomer)
        }
    }
}

@Composable
private fun CustomerDetails(customer: CustomerRow, activity: CustomerActivity?, onResync: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, SwposUi.border),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The group line prefers the group's name, then its id, then the no-group text.
            val group = when {
                customer.groupName.isNotBlank() -> stringResource(R.string.customer_group_named, customer.groupName)
                customer.groupId != null -> stringResource(R.string.customer_group_id, customer.groupId)
                else -> stringResource(R.string.customer_no_group)
            }
            Text(group, color = CustomerText)
            // The price-rule line shows whenever the customer has a group id, even if the group
            // name is blank.
            if (customer.groupId != null) {
                Text(
                    if (customer.groupPriceRuleName.isNotBlank()) {
                        stringResource(R.string.customer_group_rule, customer.groupPriceRuleName)
                    } else {
                        stringResource(R.string.customer_group_no_rule)
                    },
                    color = CustomerMuted,
                )
            }
            // Balance and points are shown even before activity has loaded.
            Text("${stringResource(R.string.customer_balance)}: ${Money.centsToDisplay(Money.toCents(customer.balance))}", color = CustomerText)
            Text("${stringResource(R.string.customer_points)}: ${customer.points}", color = CustomerText)
            // Stops here until activity exists and has loaded; origin and sync lines below read
            // from it.
            if (activity == null || !activity.loaded) return@Column
            Text(originLabel(activity), color = CustomerMuted)
            // needsSync is checked first, so a record that has a last-sync time but still needs
            // sync shows as not synced.
            when {
                activity.needsSync -> Text(stringResource(R.string.customer_not_synced), color = SwposUi.pending)
                // The T between date and time is replaced by a space for display; nothing else is
                // reformatted.
                activity.lastSyncedAt != null -> Text(
                    stringResource(R.string.customer_last_synced, activity.lastSyncedAt.replace('T', ' ')),
                    color = SwposUi.accent,
                )
                else -> Text(stringResource(R.string.customer_synced), color = SwposUi.accent)
            }
            // A sync error is shown in addition to the status line above it.
            activity.syncError?.let { Text("${stringResource(R.string.customer_sync_failed)}: $it", color = SwposUi.danger) }
            // Resync is offered only while the record needs sync; during a sync the button is
            // disabled and shows a small spinner before its label.
            if (activity.needsSync) {
                OutlinedButton(onClick = onResync, enabled = !activity.isSyncing) {
                    if (activity.isSyncing) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = SwposUi.navy)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(stringResource(R.string.sales_resync), color = SwposUi.navy)
                }
            }
        }
    }
}

/** Where the record came from: the customer list, checkout, this device or the server. */
@Composable
private fun originLabel(activity: CustomerActivity): String {
    val by = activity.createdBy
    // "customers" and "checkout" name the creator only when createdBy is set; "device" never names
    // one; any other value, including null, reads as created on the server.
    return when (activity.createdFrom) {
        "customers" -> if (by != null) stringResource(R.string.customer_created_by_list, by) else stringResource(R.string.customer_created_list)
        "checkout" -> if (by != null) stringResource(R.string.customer_created_by_checkout, by) else stringResource(R.string.customer_created_checkout)
        "device" -> stringResource(R.string.customer_created_on_device)
        else -> stringResource(R.string.customer_created_on_server)
    }
}

/** The name a customer is listed under: the full name, else the first name. */
private fun customerName(entry: CustomerRow): String = entry.fullName.ifBlank { entry.firstName }
