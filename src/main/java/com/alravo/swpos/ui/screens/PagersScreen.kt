/*
 * Shows the list of called pagers from PagersViewModel.uiState, with a header, banners for denied
 * notifications and load errors, and then a spinner, an empty state or one card per pager. The
 * view model is resynced whenever the host lifecycle resumes, and the error banner's retry button
 * calls the same resync. On Android 13 and later the notification permission is requested at most
 * once, tracked through PosPushTokenStore. Each card turns its PagerRowUi into a PagerSnapshot and
 * asks PagerStateLogic for the remaining wait and whether "ring again" is allowed, always against
 * state.nowMillis. So the countdown only moves when the view model publishes a new nowMillis.
 */
package com.alravo.swpos.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.pager.PagerStateLogic
import com.alravo.swpos.pager.PagerTimes
import com.alravo.swpos.pager.PosPushTokenStore
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi

/**
 * Список вызванных пейджеров: номер, статус, обратный отсчёт ожидания и
 * кнопка повторного вызова.
 */
@Composable
fun PagersScreen(
    navController: NavHostController,
    viewModel: PagersViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // screen in the background does not keep recomposing on state emissions.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Kept in plain remember, so it resets when the composition is recreated; the LaunchedEffect
    // below then recomputes it from the permission and the stored asked flag.
    var notificationsDenied by remember { mutableStateOf(false) }
    // The callback marks the permission as asked whatever the outcome, so on later visits the
    // effect shows the explanation instead of launching the system dialog again.
    val notificationsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        PosPushTokenStore(context).markNotificationsAsked()
        // Если отказано — не блокируем, но показываем пояснение.
        notificationsDenied = !granted
    }

    // Пока экран видим — resync на каждом ON_RESUME; если экран уже в RESUMED — resync сразу.
    DisposableEffect(lifecycleOwner, viewModel) {
        // The observer reacts only to ON_RESUME; other lifecycle events are ignored.
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.resync()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Covers the case where the effect starts while the owner is already RESUMED. The effect
        // is keyed on lifecycleOwner and viewModel, so a change in either re-registers the
        // observer and runs this check again.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) viewModel.resync()
        // Removing the observer on dispose stops a screen that has left composition from resyncing
        // its view model on later resumes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Асинхронный запрос POST_NOTIFICATIONS при первом попадании на экран.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions nothing is requested and the denial banner never appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val already = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (already) {
                notificationsDenied = false
            } else {
                // A denied permission with the asked flag still unset means the dialog has never
                // been shown, so it is launched; once the flag is set, only the banner is shown.
                val asked = PosPushTokenStore(context).wereNotificationsAsked()
                if (asked) {
                    // Уже просили, но запрет остался → только пояснение, не переспрашиваем.
                    notificationsDenied = true
                } else {
                    // LaunchedEffect(Unit) runs once per entry into composition, so this launch
                    // happens at most once per visit, and only while the asked flag is unset.
                    notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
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
        horizontalAlignment = Alignment.Start,
    ) {
        // The subtitle is hidden while loading or when the list is empty; with 3 rows it is
        // pagers_count formatted with 3.
        SwposHeader(
            title = stringResource(R.string.pagers_title),
            onBack = { navController.popBackStack() },
            subtitle = if (state.isLoading || state.rows.isEmpty()) null
                       else stringResource(R.string.pagers_count, state.rows.size),
        )

        if (notificationsDenied) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.pager_notifications_denied),
                color = SwposUi.pending,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        val err = state.loadError
        // Both null and whitespace-only errors are treated as no error, so an empty message never
        // produces a lone retry button.
        if (!err.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(err, color = SwposUi.danger, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(8.dp))
            SwposPrimaryButton(
                text = stringResource(R.string.action_retry),
                onClick = viewModel::resync,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        val rows = state.rows
        // Branch order matters. The spinner appears only when loading with no rows, so a reload
        // over an existing list keeps the list on screen. An empty list that is not loading shows
        // the empty state.
        when {
            state.isLoading && rows.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = SwposUi.navy)
                }
            }
            rows.isEmpty() -> {
                SwposEmptyState(
                    icon = Icons.Filled.Vibration,
                    title = stringResource(R.string.pagers_none),
                    subtitle = stringResource(R.string.pagers_none_hint),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys are pager uuids, so a row keeps its identity when the list reorders.
                    // LazyColumn throws if two rows share a uuid, so uuids must be unique within
                    // state.rows.
                    items(state.rows, key = { it.uuid }) { row ->
                        PagerCalledRow(
                            ui = row,
                            nowMillis = state.nowMillis,
                            onRingAgain = { viewModel.ringAgain(row.uuid) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PagerCalledRow(
    ui: PagerRowUi,
    nowMillis: Long,
    onRingAgain: () -> Unit,
) {
    // The snapshot and both derived values are recomputed on every recomposition, so the countdown
    // and button visibility track whichever nowMillis the state currently carries.
    val snapshot = ui.toSnapshot()
    val waitingMs = PagerStateLogic.waitingRemainingMillis(snapshot, nowMillis)
    val canRing = PagerStateLogic.showRingAgain(snapshot, nowMillis)
    SwposCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = stringResource(R.string.pos_pager_number, ui.number),
                    color = SwposUi.text,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = pagerStatusText(ui),
                    color = if (ui.acknowledged) SwposUi.accent else SwposUi.text,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // A null result means no wait applies. A value of zero or less also hides the
                // line, so an expired wait never shows a "00:00"-style countdown.
                if (waitingMs != null && waitingMs > 0L) {
                    Spacer(modifier = Modifier.height(4.dp))
                    // Обратный отсчёт оставшегося ожидания.
                    Text(
                        text = stringResource(
                            R.string.pager_waiting_countdown,
                            PagerTimes.formatCountdown(waitingMs),
                        ),
                        color = SwposUi.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Последняя ошибка по пейджеру — красным.
                if (!ui.error.isNullOrBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = ui.error,
                        color = SwposUi.danger,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (ui.callCount > 1) {
                // Бейдж числа вызовов; при первом вызове его нет.
                val badgeText = stringResource(R.string.pager_call_count_badge, ui.callCount)
                // A separate accessibility string is applied through semantics on the Surface, so
                // screen readers announce badgeDesc rather than the short visible badgeText.
                val badgeDesc = stringResource(R.string.pager_call_count_cd, ui.callCount)
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = SwposUi.navy,
                    shadowElevation = 0.dp,
                    tonalElevation = 0.dp,
                    modifier = Modifier.semantics { contentDescription = badgeDesc },
                ) {
                    Text(
                        text = badgeText,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }
        // Whether the button appears comes from PagerStateLogic; ui.ringing only switches its
        // label and disables it. A second tap therefore cannot fire onRingAgain while a ring
        // request is in flight.
        if (canRing) {
            Spacer(modifier = Modifier.height(12.dp))
            SwposPrimaryButton(
                text = stringResource(
                    if (ui.ringing) R.string.pager_ring_again_sending else R.string.pager_ring_again,
                ),
                onClick = onRingAgain,
                enabled = !ui.ringing,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * This is a composable only because it reads stringResource. Acknowledgement takes priority over
 * every other status, including an error on the row.
 */
@Composable
private fun pagerStatusText(ui: PagerRowUi): String = when {
    ui.acknowledged -> {
        // A null acknowledgedAtMillis becomes an empty string through orEmpty, and so does a
        // formatHm result that is empty. Either way the short "on my way" text is used with no
        // time; a non-empty time such as "14:05" selects pager_on_my_way formatted with it.
        val hm = ui.acknowledgedAtMillis
            ?.let { PagerTimes.formatHm(it) }
            .orEmpty()
        if (hm.isEmpty()) stringResource(R.string.pager_on_my_way_short)
        else stringResource(R.string.pager_on_my_way, hm)
    }
    // Подтверждения «в пути» ещё нет — показываем статус вызова.
    else -> stringResource(R.string.pager_calling)
}

