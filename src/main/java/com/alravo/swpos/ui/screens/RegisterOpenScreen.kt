/*
 * Shows the form for opening the register and leaves it once opening has succeeded. It collects
 * the view model's UI state and shows one of three things: a spinner, a full-screen error with a
 * retry button, or one card per amount with an editable opening value and a submit button. Edits,
 * retry and submit go back to the view model, and the UI only watches the state. When the state's
 * proceed flag becomes true, a launched effect picks the next screen from the next argument and
 * the shape of the back stack. The header's back action leaves without opening the register, and
 * it uses the same routes.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

@Composable
fun RegisterOpenScreen(
    navController: NavHostController,
    next: String = "main",
    viewModel: RegisterOpenViewModel = viewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes made while the screen is in the background show up when it resumes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The effect is keyed on proceed, so it runs once on entry, when proceed is still false and
    // the if does nothing, and again each time the flag flips. Recomposing while proceed stays
    // true does not navigate a second time.
    LaunchedEffect(uiState.proceed) {
        if (uiState.proceed) {
            if (next == "pos") {
                // Carry a held sale id over to the POS entry
                val backEntry = navController.currentBackStackEntry
                // This reads the current entry, which is this screen, and it must run before
                // navigate. After the call, the current entry is POS and the value could no longer
                // be read here.
                val resumeHeldId = backEntry?.savedStateHandle?.get<Long>("resumeHeldId")
                navController.navigate(Screen.Pos.route) {
                    // Everything above Main is popped, this screen included, so back from POS
                    // lands on Main. launchSingleTop reuses a POS entry already on top instead of
                    // stacking a second one.
                    popUpTo(Screen.Main.route) { inclusive = false }
                    launchSingleTop = true
                }
                // The id is written after navigating so that it lands on the POS entry that was
                // just pushed. An id of null is never forwarded.
                if (resumeHeldId != null) {
                    navController.getBackStackEntry(Screen.Pos.route)
                        .savedStateHandle["resumeHeldId"] = resumeHeldId
                }
            } else if (next == "quick_sales") {
                navController.navigate(Screen.QuickSales.route) {
                    popUpTo(Screen.Main.route) { inclusive = false }
                    launchSingleTop = true
                }
            } else if (navController.previousBackStackEntry != null) {
                navController.popBackStack()
            } else {
                navController.navigate(Screen.Main.route) {
                    // Here this screen has nothing below it. popUpTo(0) with inclusive removes the
                    // whole stack, so Main becomes the only entry and back does not return to the
                    // opening form.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back from the header: go to Main when coming from or heading to POS or
        // quick sales, otherwise just pop.
        val leaveWithoutOpening: () -> Unit = {
            val previousRoute = navController.previousBackStackEntry?.destination?.route
            val returnsToOpenOperation = next == "pos" ||
                next == "quick_sales" ||
                previousRoute == Screen.Pos.route ||
                previousRoute == Screen.QuickSales.route
            if (returnsToOpenOperation) {
                // Main is kept and only the entries above it are removed, so leaving goes to Main
                // even when POS or quick sales sits between them. For example, next = "pos" gives
                // Main, not the screen before.
                navController.navigate(Screen.Main.route) {
                    popUpTo(Screen.Main.route) { inclusive = false }
                    launchSingleTop = true
                }
            } else {
                navController.popBackStack()
            }
        }

        // The header gets no back action when this screen is the only entry on the stack, so
        // leaveWithoutOpening is never called without a destination.
        SwposHeader(
            title = stringResource(R.string.register_open_title),
            onBack = if (navController.previousBackStackEntry != null) leaveWithoutOpening else null
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The spinner is also shown while proceed is true. This keeps the form from reappearing
        // for a frame while the effect above navigates away.
        when {
            !uiState.isLoading && !uiState.proceed -> {
                // The full-screen error is used only when no amounts loaded at all. If amounts
                // exist, the error appears inline below the cards, so typed values stay visible
                // and can be submitted again.
                if (uiState.amounts.isEmpty() && uiState.errorMessage != null) {
                    SwposEmptyState(
                        icon = Icons.Filled.PointOfSale,
                        title = stringResource(R.string.register_open_title),
                        subtitle = uiState.errorMessage.orEmpty(),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                    // Retry calls refresh, which is expected to set isLoading, so the when above
                    // switches to the spinner.
                    SwposPrimaryButton(
                        text = stringResource(R.string.action_retry),
                        onClick = viewModel::refresh,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                    )
                } else {
                    // weight(1f) lets the scrolling column take the height that remains, so the
                    // submit button below stays pinned at the bottom however many cards there are.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                    ) {
                        Text(
                            text = stringResource(R.string.register_open_hint),
                            color = SwposUi.muted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        uiState.noticeMessage?.let { notice ->
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = notice,
                                color = SwposUi.text,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Spacer(modifier = Modifier.height(16.dp))

                        // Each card writes its edits through onAmountChange, keyed by paymentType,
                        // so typing in one field updates only that amount's input text in the
                        // state.
                        uiState.amounts.forEach { amount ->
                            SwposCard(modifier = Modifier.padding(bottom = 12.dp)) {
                                Text(
                                    text = amount.label,
                                    style = MaterialTheme.typography.titleMedium,
                                    color = SwposUi.text
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // The previous closing amount is formatted by formatRegisterAmount
                                // and inserted into the string resource as its argument.
                                Text(
                                    text = stringResource(
                                        R.string.register_previous_closing,
                                        formatRegisterAmount(amount.previous)
                                    ),
                                    color = SwposUi.muted,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                                AppTextField(
                                    value = amount.input,
                                    onValueChange = { viewModel.onAmountChange(amount.paymentType, it) },
                                    label = stringResource(R.string.register_opening_amount),
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }

                        uiState.errorMessage?.let { message ->
                            Text(
                                text = message,
                                color = SwposUi.danger,
                                modifier = Modifier.padding(bottom = 8.dp),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }

                    // While submitting, the label changes and the button is disabled, which blocks
                    // a second submit. The button is also disabled when there are no amounts to
                    // open with.
                    SwposPrimaryButton(
                        text = if (uiState.isSubmitting) {
                            stringResource(R.string.register_opening)
                        } else {
                            stringResource(R.string.register_open_action)
                        },
                        onClick = viewModel::submit,
                        enabled = !uiState.isSubmitting && uiState.amounts.isNotEmpty(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                    )
                }
            }
            else -> {
                // weight(1f) with centred arrangement places the spinner in the middle of the
                // space below the header. The header stays usable during loading.
                Column(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = SwposUi.navy
                    )
                }
            }
        }
    }
}
