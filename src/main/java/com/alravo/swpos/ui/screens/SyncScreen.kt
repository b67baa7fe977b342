/*
 * Shows the first data sync as a progress screen. It starts the sync once on entry, shows the
 * current step and a progress bar, and lists every step with a done, current, failed or pending
 * marker. When the view model reports completion, it moves on to login. All state comes from
 * SyncViewModel.uiState, collected only while the lifecycle is active. stepCount decides which
 * step lists are shown, stepStatus compares each row's position with currentStepIndex, and
 * SyncStepRow turns that status into an icon and colours. When an error message is present, a
 * retry button appears that calls startSync again.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.syncStepLabel
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposUi

/**
 * Rows are matched to progress purely by position, so this order has to follow the order in which
 * steps are counted in currentStepIndex. The list has 11 entries, which is the threshold used when
 * choosing the rows below.
 */
private val CATALOG_STEP_RES =
    listOf(
        R.string.sync_step_settings,
        R.string.sync_step_subscription,
        R.string.sync_step_tax_classes,
        R.string.sync_step_registers,
        R.string.sync_step_categories,
        R.string.sync_step_locations,
        R.string.sync_step_employees,
        R.string.sync_step_giftcards,
        R.string.sync_step_price_rules,
        R.string.sync_step_items,
        R.string.sync_step_customers,
    )

/**
 * These are appended after the catalog steps, so they take row positions 11 to 15.
 */
private val RESTAURANT_STEP_RES =
    listOf(
        R.string.sync_step_merchant,
        R.string.sync_step_order_types,
        R.string.sync_step_delivery_providers,
        R.string.sync_step_floors,
        R.string.sync_step_tables,
    )

@Composable
fun SyncScreen(navController: NavHostController, viewModel: SyncViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on Unit, this runs each time the screen enters composition. The view model can outlive
    // that, so the guard keeps a return to this screen from restarting a sync that is already
    // running or finished. It reads state as it is at launch.
    LaunchedEffect(Unit) {
        if (!state.isComplete && !state.isRunning) viewModel.startSync()
    }

    // Keyed on isComplete, so it re-runs when the flag flips. Popping Sync inclusively removes
    // this screen from the back stack, so going back from Login does not land here and restart
    // anything.
    LaunchedEffect(state.isComplete) {
        if (state.isComplete) {
            navController.navigate(Screen.Login.route) {
                popUpTo(Screen.Sync.route) { inclusive = true }
            }
        }
    }

    // coerceAtLeast(1) avoids dividing by zero before a step count is known. For example,
    // stepCount 16 and currentStepIndex 4 give progress 0.25. coerceIn keeps the bar at 1.0 once
    // the index reaches or passes the count.
    val totalSteps = state.stepCount.coerceAtLeast(1)
    val progress = (state.currentStepIndex.toFloat() / totalSteps).coerceIn(0f, 1f)
    // More steps than the catalog list means the restaurant steps are synced as well.
    val steps =
        if (totalSteps > 11) {
            CATALOG_STEP_RES + RESTAURANT_STEP_RES
        } else {
            CATALOG_STEP_RES
        }

    // This one flag drives the bar colour, the failed marker on the current row and the whole
    // error-and-retry block below.
    val hasError = state.errorMessage != null

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(SwposUi.bg)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.sync_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = SwposUi.text,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.sync_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = SwposUi.muted,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))

            SwposCard {
                Text(
                    text =
                        stringResource(
                            R.string.sync_progress,
                            syncStepLabel(state.currentStepLabel),
                            state.currentStepIndex.coerceAtMost(totalSteps),
                            totalSteps,
                        ),
                    modifier =
                        Modifier.semantics {
                            // A polite live region lets screen readers announce each step change
                            // without cutting off speech already in progress.
                            liveRegion = LiveRegionMode.Polite
                        },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SwposUi.text,
                )
                Spacer(Modifier.height(12.dp))
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (hasError) SwposUi.danger else SwposUi.navy,
                    trackColor = SwposUi.border,
                )
                Spacer(Modifier.height(16.dp))

                // Each row's status depends only on its position relative to currentStepIndex,
                // plus the running and error flags.
                steps.forEachIndexed { index, stepRes ->
                    SyncStepRow(
                        label = stringResource(stepRes),
                        status =
                            stepStatus(
                                index = index,
                                currentIndex = state.currentStepIndex,
                                isRunning = state.isRunning,
                                hasError = hasError,
                            ),
                    )
                }
            }

            if (hasError) {
                Spacer(Modifier.height(16.dp))
                // Also a polite live region, so the error text is announced when it appears.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .semantics { liveRegion = LiveRegionMode.Polite },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Error,
                        contentDescription = null,
                        tint = SwposUi.danger,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(
                        text = state.errorMessage.orEmpty(),
                        style = MaterialTheme.typography.bodyLarge,
                        color = SwposUi.danger,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Retrying goes straight to the view model, because the Unit-keyed effect above
                // does not run again while the screen stays composed.
                Button(
                    onClick = { viewModel.startSync() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = SwposUi.navy,
                            contentColor = Color.White,
                        ),
                    content = `ComposableSingletons$SyncScreenKt`.`lambda$586440928`,
                )
            }
        }
    }
}

/**
 * Positions before currentIndex count as done. The error check comes before the running check, so
 * a failed step shows as failed even if isRunning is still true. For example, with currentIndex 3
 * and an error, rows 0 to 2 are done, row 3 failed and the rest pending. With no error and not
 * running, the current row falls through to pending. Once currentIndex reaches the row count,
 * every row is done.
 */
private fun stepStatus(
    index: Int,
    currentIndex: Int,
    isRunning: Boolean,
    hasError: Boolean,
): SyncStepStatus =
    when {
        index < currentIndex -> SyncStepStatus.DONE
        index == currentIndex && hasError -> SyncStepStatus.FAILED
        index == currentIndex && isRunning -> SyncStepStatus.CURRENT
        else -> SyncStepStatus.PENDING
    }

@Composable
private fun SyncStepRow(
    label: String,
    status: SyncStepStatus,
) {
    // Each status maps to an icon, an icon tint and a label colour, destructured from one Triple.
    val (icon, iconTint, textColor) =
        when (status) {
            SyncStepStatus.DONE ->
                Triple(Icons.Filled.CheckCircle, SwposUi.accent, SwposUi.text)
            SyncStepStatus.CURRENT ->
                Triple(Icons.Filled.Sync, SwposUi.navy, SwposUi.navy)
            SyncStepStatus.FAILED ->
                Triple(Icons.Filled.Error, SwposUi.danger, SwposUi.danger)
            SyncStepStatus.PENDING ->
                Triple(Icons.Filled.RadioButtonUnchecked, SwposUi.border, SwposUi.muted)
        }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The running step shows an animated spinner at the same 18dp size as the icons, so all
        // rows stay aligned.
        if (status == SyncStepStatus.CURRENT) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = SwposUi.navy,
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = iconTint,
            )
        }
        // Only the running step's label is semibold, so it stands out from done and pending rows
        // that share the same text size.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = textColor,
            fontWeight = if (status == SyncStepStatus.CURRENT) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
