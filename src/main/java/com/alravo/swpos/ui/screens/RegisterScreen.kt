/*
 * Shows the register hub screen. It collects the ui state from RegisterViewModel, refreshes it on
 * each resume, and picks a layout from the status. LOADING shows a centred spinner. NOT_TRACKING
 * shows an empty state with the sync button pushed to the bottom. OPEN, CLOSED and UNKNOWN share a
 * scrollable layout: a card with the name, status, shift start, notice and error, then open and
 * close buttons that are each enabled for one status. Both non-loading layouts reuse
 * RegisterSyncSection for the sync button and its message, and the open and close buttons leave
 * the screen through navController.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi

/**
 * Only draws what the view model reports and sends every action to the view model or to
 * navController, so the screen keeps no state beyond the collected flow.
 */
@Composable
fun RegisterScreen(
    navController: NavHostController,
    viewModel: RegisterViewModel = viewModel()
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and then
    // picks up the latest value, so changes made while the screen was hidden still show.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Reload the register state every time the screen resumes.
    LifecycleResumeEffect(Unit) {
        // Runs on the first resume and again after each return, for example when coming back from
        // the open or closing flow, so the status reflects what happened there.
        viewModel.refresh()
        // LifecycleResumeEffect requires a pause/dispose block; nothing needs undoing here, so it
        // is empty.
        onPauseOrDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        SwposHeader(
            title = stringResource(R.string.register_title),
            onBack = { navController.popBackStack() },
            registerLabel = state.registerName.takeIf { it.isNotBlank() }
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The else branch covers OPEN, CLOSED and UNKNOWN, the three statuses not handled above.
        when (state.status) {
            RegisterHubStatus.LOADING -> Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    color = SwposUi.navy,
                    modifier = Modifier.size(36.dp)
                )
            }

            RegisterHubStatus.NOT_TRACKING -> Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SwposEmptyState(
                    icon = Icons.Filled.PointOfSale,
                    title = stringResource(R.string.register_not_tracking_title),
                    subtitle = stringResource(R.string.register_not_tracking_hint),
                    modifier = Modifier.fillMaxWidth()
                )
                // This weighted spacer takes up the free height, so the sync section sits at the
                // bottom of the column.
                Spacer(modifier = Modifier.weight(1f))
                RegisterSyncSection(
                    state = state,
                    onSync = viewModel::syncRegister
                )
            }

            else -> Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SwposCard {
                    Text(
                        text = state.registerName.ifBlank {
                            stringResource(R.string.register_unnamed)
                        },
                        color = SwposUi.text,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = registerStatusLabel(state.status),
                        color = when (state.status) {
                            RegisterHubStatus.OPEN -> SwposUi.accent
                            RegisterHubStatus.CLOSED -> SwposUi.danger
                            else -> SwposUi.muted
                        },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium
                    )
                    // The shift line appears only when shiftStarted is neither null nor blank; the
                    // value is passed as the format argument of the shift-started string.
                    state.shiftStarted?.takeIf { it.isNotBlank() }?.let { started ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.register_shift_started, started),
                            color = SwposUi.muted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    state.pendingNotice?.let { notice ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = notice,
                            color = SwposUi.muted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    state.errorMessage?.let { error ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = error,
                            color = SwposUi.danger,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                // Open is enabled only when CLOSED and close only when OPEN, so under UNKNOWN both
                // are disabled and the retry button below is the way forward.
                SwposPrimaryButton(
                    text = stringResource(R.string.register_open_action),
                    onClick = {
                        navController.navigate(Screen.RegisterOpen.nextRoute("main"))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.status == RegisterHubStatus.CLOSED
                )
                Spacer(modifier = Modifier.height(12.dp))
                SwposPrimaryButton(
                    text = stringResource(R.string.register_close_action),
                    onClick = {
                        navController.navigate(Screen.Closing.route)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.status == RegisterHubStatus.OPEN
                )
                // Retry calls the same refresh that runs on resume, so it reloads the status
                // without leaving the screen.
                if (state.status == RegisterHubStatus.UNKNOWN) {
                    Spacer(modifier = Modifier.height(12.dp))
                    SwposPrimaryButton(
                        text = stringResource(R.string.action_retry),
                        onClick = viewModel::refresh,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                RegisterSyncSection(
                    state = state,
                    onSync = viewModel::syncRegister
                )
            }
        }
    }
}

/**
 * The when is exhaustive over RegisterHubStatus, so adding an entry will not compile until it is
 * mapped here. LOADING and NOT_TRACKING map to the title texts, although the screen only calls
 * this from the branch for OPEN, CLOSED and UNKNOWN.
 */
@Composable
private fun registerStatusLabel(status: RegisterHubStatus): String {
    return when (status) {
        RegisterHubStatus.OPEN -> R.string.register_status_open
        RegisterHubStatus.CLOSED -> R.string.register_status_closed
        RegisterHubStatus.LOADING -> R.string.register_title
        RegisterHubStatus.NOT_TRACKING -> R.string.register_not_tracking_title
        RegisterHubStatus.UNKNOWN -> R.string.register_status_unknown
    }.let { resId -> stringResource(resId) }
}

@Composable
private fun RegisterSyncSection(
    state: RegisterHubUiState,
    onSync: () -> Unit
) {
    // While isSyncing is true, the button shows the syncing label and is disabled, so no second
    // sync can be started from here until the state clears the flag.
    SwposPrimaryButton(
        text = if (state.isSyncing) {
            stringResource(R.string.register_syncing)
        } else {
            stringResource(R.string.register_sync_action)
        },
        onClick = onSync,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.isSyncing
    )
    // The message appears centred under the button only when it is non-null, and it stays until
    // the view model sets syncMessage back to null.
    state.syncMessage?.let { message ->
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = message,
                color = SwposUi.accent,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
