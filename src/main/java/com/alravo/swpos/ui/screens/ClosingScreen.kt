/*
 * Renders the register-closing flow entirely from ClosingViewModel's uiState, where a mode chooses
 * between a spinner, two dead-end notices, the post-close view and the ready form with one
 * counted-amount card per entry in amounts. Every user action is passed straight to a model
 * method, and the screen keeps no state of its own beyond scroll position and an interaction
 * source. The close button calls requestClose, and while showCloseChoice is true a dialog sends
 * the print choice to confirmClose. A cash-drawer overlay works the same way through showDrawer
 * and the drawer fields. Once mode reaches CLOSED the screen leaves for Main and clears the back
 * stack, either at once or after a print error is acknowledged.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi

/**
 * The default argument obtains the ViewModel scoped to the current navigation entry, so
 * recompositions and configuration changes reuse the same instance and its state.
 */
@Composable
fun ClosingScreen(navController: NavHostController, model: ClosingViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and every new state value triggers
    // recomposition of the parts that read it.
    val state by model.uiState.collectAsStateWithLifecycle()
    // Keyed on both mode and printError, so the effect restarts whenever either changes. For
    // example, mode CLOSED with printError null navigates immediately. Mode CLOSED with an error
    // waits, and the OK button in the CLOSED branch then performs the same navigation.
    LaunchedEffect(state.mode, state.printError) {
        // Leave the screen once closed, unless a print error has to be shown first.
        if (state.mode == ClosingMode.CLOSED && state.printError == null) {
            // popUpTo(0) with inclusive pops the existing back stack before Main is pushed, so
            // pressing Back on Main cannot return to this finished closing screen.
            navController.navigate(Screen.Main.route) { popUpTo(0) { inclusive = true } }
        }
    }
    // The outer Box lets the close-choice dialog and the drawer overlay below draw over the whole
    // column instead of being laid out beneath it.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SwposUi.bg)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The header's back action pops a single entry, which differs from the stack-clearing
            // navigation used after a successful close.
            SwposHeader(stringResource(R.string.closing_title)) { navController.popBackStack() }
            Spacer(Modifier.height(16.dp))
            // Each branch gives its main area weight(1f) so it fills the height under the header
            // and pushes any bottom button to the bottom edge.
            when (state.mode) {
                ClosingMode.LOADING -> Column(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = SwposUi.navy)
                }

                // The register is not tracking, so there is nothing to close; the only action is
                // going back.
                ClosingMode.NOT_TRACKING -> {
                    SwposEmptyState(
                        icon = Icons.Filled.PointOfSale,
                        title = stringResource(R.string.register_not_tracking_title),
                        subtitle = stringResource(R.string.register_not_tracking_hint),
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                    SwposPrimaryButton(
                        text = stringResource(R.string.action_back),
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    )
                }

                // Same layout as the not-tracking case, with its own strings, for a register that
                // is already closed.
                ClosingMode.ALREADY_CLOSED -> {
                    SwposEmptyState(
                        icon = Icons.Filled.PointOfSale,
                        title = stringResource(R.string.register_already_closed_title),
                        subtitle = stringResource(R.string.register_already_closed_hint),
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                    SwposPrimaryButton(
                        text = stringResource(R.string.action_back),
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    )
                }

                // With printError null this column stays empty, because the effect above is
                // already navigating away; it only shows content when a print error must be read
                // first.
                ClosingMode.CLOSED -> Column(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                ) {
                    state.printError?.let { err ->
                        Text(err, color = SwposUi.danger, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(16.dp))
                        SwposPrimaryButton(
                            text = stringResource(R.string.action_ok),
                            onClick = {
                                navController.navigate(Screen.Main.route) {
                                    popUpTo(0) { inclusive = true }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // The ready form: a scrollable area for the cards and inputs, with the close
                // button kept outside it.
                ClosingMode.READY -> {
                    // weight(1f) bounds the scrolling column to the space left over, so the close
                    // button below stays visible however many cards there are.
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    ) {
                        // No amounts plus an error is treated as a failed load and shows only a
                        // retry that calls refresh. If amounts are empty and errorMessage is null,
                        // the else branch still runs, showing no cards but the drawer buttons and
                        // notes.
                        if (state.amounts.isEmpty() && state.errorMessage != null) {
                            SwposEmptyState(
                                icon = Icons.Filled.PointOfSale,
                                title = stringResource(R.string.closing_title),
                                subtitle = state.errorMessage.orEmpty(),
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(16.dp))
                            SwposPrimaryButton(
                                text = stringResource(R.string.action_retry),
                                onClick = model::refresh,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // An optional informational line above the cards, drawn in normal text
                            // colour rather than the danger colour.
                            state.noticeMessage?.let {
                                Text(it, modifier = Modifier.padding(bottom = 12.dp), color = SwposUi.text, style = MaterialTheme.typography.bodyMedium)
                            }
                            // One card per amount entry. field.input is the text the model holds
                            // for that entry, and edits are routed by paymentType, so each field
                            // updates only its own entry.
                            state.amounts.forEach { field ->
                                SwposCard(modifier = Modifier.padding(bottom = 12.dp)) {
                                    Text(field.label, color = SwposUi.text, style = MaterialTheme.typography.titleMedium)
                                    Spacer(Modifier.height(8.dp))
                                    // All money values are turned into text by the model's
                                    // formattedMoney, so the screen does no number formatting
                                    // itself.
                                    CloseAmountLine(stringResource(R.string.register_open_amount), model.formattedMoney(field.openAmount))
                                    CloseAmountLine(stringResource(R.string.register_shift_sales), model.formattedMoney(field.sales))
                                    CloseAmountLine(stringResource(R.string.register_additions), model.formattedMoney(field.additions))
                                    CloseAmountLine(stringResource(R.string.register_subtractions), model.formattedMoney(field.subtractions))
                                    CloseAmountLine(stringResource(R.string.register_expected), model.formattedMoney(field.expected))
                                    Spacer(Modifier.height(12.dp))
                                    // The counted amount is echoed back from state on each change;
                                    // typing shows up only after onAmountChange updates uiState.
                                    AppTextField(
                                        value = field.input,
                                        onValueChange = { model.onAmountChange(field.paymentType, it) },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = stringResource(R.string.register_counted_amount),
                                    )
                                }
                            }
                            // Drawer add and remove share the row equally through weight(1f), and
                            // both are disabled while a close is being submitted.
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // openDrawer(true) opens the overlay in add mode; the second
                                // button passes false for remove mode.
                                SwposPrimaryButton(
                                    text = stringResource(R.string.register_drawer_add_action),
                                    onClick = { model.openDrawer(true) },
                                    modifier = Modifier.weight(1f),
                                    enabled = !state.isSubmitting,
                                )
                                SwposPrimaryButton(
                                    text = stringResource(R.string.register_drawer_remove_action),
                                    onClick = { model.openDrawer(false) },
                                    modifier = Modifier.weight(1f),
                                    enabled = !state.isSubmitting,
                                    color = SwposUi.danger,
                                )
                            }
                            // The closing notes field is bound to state.notes and written back
                            // through onNotesChange.
                            AppTextField(
                                value = state.notes,
                                onValueChange = model::onNotesChange,
                                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                                label = stringResource(R.string.register_notes),
                            )
                            // When amounts exist, an error is shown inline under the form instead
                            // of replacing it, so entered values stay editable.
                            state.errorMessage?.let {
                                Text(it, modifier = Modifier.padding(bottom = 8.dp), color = SwposUi.danger, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }

                    // The close button appears only when there are amounts to close. While
                    // isSubmitting it changes its label and is disabled, so requestClose cannot be
                    // triggered twice.
                    if (state.amounts.isNotEmpty()) {
                        SwposPrimaryButton(
                            text = if (state.isSubmitting) stringResource(R.string.register_closing) else stringResource(R.string.register_close_action),
                            onClick = model::requestClose,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            enabled = !state.isSubmitting,
                        )
                    }
                }
            }
        }

        // The choice dialog is drawn after the column, so it covers the form; the button text
        // sends true to confirmClose for printing and false for no printing.
        if (state.showCloseChoice) {
            CloseChoiceDialog(
                onWithPrint = { model.confirmClose(true) },
                onWithoutPrint = { model.confirmClose(false) },
                onDismiss = model::dismissCloseChoice,
            )
        }

        // The overlay is given the full amounts list, together with the drawer-specific state
        // fields, and sends every edit and the confirm and dismiss actions back to the model.
        if (state.showDrawer) {
            RegisterDrawerOverlay(
                isAdd = state.drawerIsAdd,
                paymentTypes = state.amounts,
                selectedType = state.drawerPaymentType,
                amount = state.drawerAmount,
                note = state.drawerNote,
                submitting = state.drawerSubmitting,
                errorMessage = state.drawerError,
                onSelectType = model::onDrawerType,
                onAmountChange = model::onDrawerAmount,
                onNoteChange = model::onDrawerNote,
                onSubmit = model::submitDrawer,
                onDismiss = model::dismissDrawer,
            )
        }
    }
}

/** Asks how to close the register: close with printing, close without printing, or cancel. */
@Composable
private fun CloseChoiceDialog(
    onWithPrint: () -> Unit,
    onWithoutPrint: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The first child is a half-transparent scrim over the whole screen, and tapping anywhere on
    // it dismisses the dialog.
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(onClick = onDismiss),
        )
        // The card has an empty click handler with no ripple, so taps on it are consumed and never
        // reach the scrim's dismiss. The interaction source is remembered so it survives
        // recomposition.
        val cardInteraction = remember { MutableInteractionSource() }
        // widthIn(max = 440.dp) comes before fillMaxWidth, so the card fills narrow screens but
        // stops at 440 dp on wide ones.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .clickable(interactionSource = cardInteraction, indication = null, onClick = {}),
            shape = RoundedCornerShape(12.dp),
            color = SwposUi.surface,
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(stringResource(R.string.register_close_choice_title), color = SwposUi.text, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.register_close_choice_hint), color = SwposUi.muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                SwposPrimaryButton(
                    text = stringResource(R.string.register_close_with_print),
                    onClick = onWithPrint,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                SwposPrimaryButton(
                    text = stringResource(R.string.register_close_without_print),
                    onClick = onWithoutPrint,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // Cancel calls the same dismiss callback as tapping the scrim.
                SwposPrimaryButton(
                    text = stringResource(R.string.action_cancel),
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    color = SwposUi.muted,
                )
            }
        }
    }
}

/**
 * Shows one label-and-value pair, with the label on the left and the value pushed to the right
 * edge by SpaceBetween.
 */
@Composable
private fun CloseAmountLine(label: String, value: String) {
    // Top alignment keeps the first lines of label and value level when the label wraps onto
    // several lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = SwposUi.muted, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = SwposUi.text, style = MaterialTheme.typography.bodyMedium)
    }
}
