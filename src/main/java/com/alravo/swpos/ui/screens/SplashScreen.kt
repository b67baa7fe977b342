/*
 * Runs the app's startup sequence behind a branded splash that shows a changing status line. It
 * reads a startup flag from the local database to choose between the API setup, no-internet and
 * login routes, and it may run a catalog sync first. When online it then checks for a newer app
 * build. If none is found it navigates straight to the chosen route; otherwise it keeps the route
 * in state and shows a dialog whose update button downloads and installs the APK and whose skip
 * button or back press continues to the kept route. Compose state holders are passed into
 * top-level helpers so the dialog, the download coroutine and the status text all share them.
 */
package com.alravo.swpos.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.data.SyncRunner
import com.alravo.swpos.data.getStartupFlag
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.ui.syncStepLabel
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.update.AppUpdateClient
import com.alravo.swpos.update.AppUpdateInstaller
import com.alravo.swpos.update.AppUpdateResult
import com.alravo.swpos.update.isRemoteVersionNewer
import com.alravo.swpos.update.updateApkFile
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.util.ConnectivityHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Minimum time the brand stays on screen for paths that did no sync work, so the splash does not
 * just flash past.
 */
private const val SPLASH_BRAND_DELAY_MS: Long = 1500L
/**
 * Upper bound on the whole update check; when it runs out the check gives null and startup goes on
 * as if no update existed.
 */
private const val UPDATE_CHECK_TIMEOUT_MS = 25_000L

/**
 * Shared main-looper handler that hands download progress and sync status from worker threads back
 * to the UI thread before they touch Compose state.
 */
private val mainHandler = Handler(Looper.getMainLooper())

@Composable
fun SplashScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val startingText = stringResource(R.string.splash_starting)
    val checkingText = stringResource(R.string.splash_checking_update)
    // Starts with the starting text, is replaced by sync step labels while a sync runs, and then
    // by the checking text before the update check.
    val statusText = remember { mutableStateOf(startingText) }
    // Set only when the update dialog is shown; skipping reads it to know where to go.
    val pendingDestination = remember { mutableStateOf<String?>(null) }
    val pendingUpdate = remember { mutableStateOf<AppUpdateResult.Success?>(null) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadPercent = remember { mutableIntStateOf(0) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    // Holds the running download so a second tap cannot start a parallel one and skipping can
    // cancel it.
    val downloadJob = remember { mutableStateOf<Job?>(null) }

    LaunchedEffect(Unit) {
        // Suspends once so other work queued on the dispatcher can run before the startup sequence
        // begins.
        yield()
        val destination = resolveSplashDestination(context) { statusText.value = it }
        // The update check runs only when online; offline the update is null and navigation
        // follows at once.
        val update = if (ConnectivityHelper.isOnline(context)) {
            statusText.value = checkingText
            checkForPendingUpdate()
        } else {
            null
        }
        // For example, with flag 1, a network and a newer remote version, the login route is kept
        // and the dialog appears; with no network or no newer version, the screen leaves at once.
        if (update != null) {
            pendingDestination.value = destination
            pendingUpdate.value = update
        } else {
            // The checks above may resume off the main thread; navigation may not.
            withContext(Dispatchers.Main) { leaveSplash(navController, destination) }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SwposUi.navy)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(24.dp),
        ) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.sw_logo_white_full),
                    contentDescription = stringResource(R.string.app_title),
                    modifier = Modifier.fillMaxWidth(0.32f),
                    contentScale = ContentScale.Fit,
                )
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = stringResource(R.string.app_title),
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            // The polite live region makes accessibility services announce each new status text
            // without interrupting.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Color.White,
                    trackColor = Color.White.copy(alpha = 0.18f),
                    strokeWidth = 2.dp,
                )
                Text(
                    text = statusText.value,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.78f),
                )
            }
        }
        // The dialog is drawn over the splash while an update is pending; nothing here clears it,
        // so it stays until navigation leaves the screen.
        pendingUpdate.value?.let { update ->
            UpdateAvailableDialog(
                version = update.version,
                isDownloading = isDownloading.value,
                downloadPercent = downloadPercent.intValue,
                errorMessage = downloadError.value,
                onUpdate = {
                    startSplashUpdate(
                        context = context,
                        scope = scope,
                        pendingUpdate = pendingUpdate,
                        downloadJob = downloadJob,
                        downloadError = downloadError,
                        isDownloading = isDownloading,
                        downloadPercent = downloadPercent,
                    )
                },
                onSkip = {
                    skipSplashUpdate(
                        pendingDestination = pendingDestination,
                        downloadJob = downloadJob,
                        navController = navController,
                    )
                },
            )
        }
    }
}

/**
 * Popping the splash route inclusively removes it from the back stack, so back from the
 * destination does not reopen the splash.
 */
private fun leaveSplash(navController: NavHostController, destination: String) {
    navController.navigate(destination) {
        popUpTo(Screen.Splash.route) { inclusive = true }
    }
}

/**
 * Does nothing if no destination was kept; otherwise cancels any running download first so it does
 * not keep writing dialog state after the screen is gone.
 */
private fun skipSplashUpdate(
    pendingDestination: MutableState<String?>,
    downloadJob: MutableState<Job?>,
    navController: NavHostController,
) {
    val destination = pendingDestination.value ?: return
    downloadJob.value?.cancel()
    downloadJob.value = null
    leaveSplash(navController, destination)
}

/**
 * Shared by every tap on the update button; each call either starts one download coroutine in the
 * screen's scope or returns early.
 */
private fun startSplashUpdate(
    context: Context,
    scope: CoroutineScope,
    pendingUpdate: MutableState<AppUpdateResult.Success?>,
    downloadJob: MutableState<Job?>,
    downloadError: MutableState<String?>,
    isDownloading: MutableState<Boolean>,
    downloadPercent: MutableIntState,
) {
    val update = pendingUpdate.value ?: return
    // Taps are ignored while a download runs; a finished or cancelled job does not block a retry.
    if (downloadJob.value?.isActive == true) return
    val appContext = context.applicationContext
    // When this app may not install packages, it shows a message and opens the permission
    // settings, and the user must tap update again after granting. runCatching keeps a failure to
    // open settings from crashing the screen.
    if (!AppUpdateInstaller.canInstall(appContext)) {
        downloadError.value = appContext.getString(R.string.splash_update_install_permission)
        runCatching { AppUpdateInstaller.openPermissionSettings(appContext) }
        return
    }

    downloadJob.value = scope.launch {
        isDownloading.value = true
        downloadError.value = null
        downloadPercent.intValue = 0
        // The target file is chosen per version, which is what makes the reuse check below
        // possible.
        val target = updateApkFile(appContext, update.version)
        // An existing non-empty file for the same version is reused without downloading it again.
        val ok = if (target.isFile && target.length() > 0) {
            true
        } else {
            try {
                // Progress callbacks are posted to the main handler, so percent updates are
                // written on the UI thread whatever thread the download reports from.
                AppUpdateClient().download(update.apkUrl, target) { pct ->
                    mainHandler.post { downloadPercent.intValue = pct }
                }
                target.isFile
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
        // If the job was cancelled while the download finished, no further state is written.
        if (!isActive) return@launch
        isDownloading.value = false
        if (!ok) {
            // A partial file is deleted so the next attempt does not reuse it through the
            // non-empty size check.
            target.delete()
            downloadError.value = appContext.getString(R.string.settings_update_download_failed)
            return@launch
        }
        downloadPercent.intValue = 100
        // The install hand-off runs inside runCatching, and a failure there shows the same message
        // as a failed download.
        runCatching { AppUpdateInstaller.install(appContext, target) }
            .onFailure {
                downloadError.value = appContext.getString(R.string.settings_update_download_failed)
            }
    }
}

@Composable
private fun UpdateAvailableDialog(
    version: String,
    isDownloading: Boolean,
    downloadPercent: Int,
    errorMessage: String?,
    onUpdate: () -> Unit,
    onSkip: () -> Unit,
) {
    // Back acts exactly like the skip button, so back cannot leave the dialog without navigating
    // on.
    BackHandler(onBack = onSkip)
    val interactionSource = remember { MutableInteractionSource() }
    // Consumes taps on the scrim so the screen behind stays inert.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {},
            ),
    ) {
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = SwposUi.surface,
            border = BorderStroke(1.dp, SwposUi.border),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = stringResource(R.string.splash_update_available),
                    style = MaterialTheme.typography.titleLarge,
                    color = SwposUi.text,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.settings_update_current, "1.9.1"),
                    style = MaterialTheme.typography.bodyLarge,
                    color = SwposUi.text,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.settings_update_new, version),
                    style = MaterialTheme.typography.bodyLarge,
                    color = SwposUi.text,
                )
                // The bar takes a fraction, so a percent of 45 draws as 0.45 of the width.
                if (isDownloading) {
                    Spacer(modifier = Modifier.height(16.dp))
                    LinearProgressIndicator(
                        progress = { downloadPercent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = SwposUi.navy,
                        trackColor = SwposUi.border,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.settings_update_downloading),
                        style = MaterialTheme.typography.bodyMedium,
                        color = SwposUi.muted,
                    )
                }
                // Shows the permission message or a download or install failure; it is cleared
                // when a new download starts.
                if (errorMessage != null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = errorMessage,
                        style = MaterialTheme.typography.bodyMedium,
                        color = SwposUi.danger,
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = onSkip,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, SwposUi.border),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = SwposUi.text),
                        content = `ComposableSingletons$SplashScreenKt`.`lambda$1644843782`,
                    )
                    // Only the update button is disabled during a download; skip stays enabled and
                    // cancels the download.
                    SwposPrimaryButton(
                        text = stringResource(R.string.splash_update_action),
                        onClick = onUpdate,
                        enabled = !isDownloading,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Gives null on timeout or on a failed fetch, and a success only when the remote version is newer
 * than the fixed current version string the dialog also shows.
 */
private suspend fun checkForPendingUpdate(): AppUpdateResult.Success? =
    withTimeoutOrNull(UPDATE_CHECK_TIMEOUT_MS) {
        when (val result = AppUpdateClient().fetchLatest()) {
            is AppUpdateResult.Success -> result.takeIf { isRemoteVersionNewer(it.version, "1.9.1") }
            is AppUpdateResult.Failure -> null
        }
    }

/**
 * Picks the route after splash and may sync on the way. Example: flag 0 and offline gives a 1.5
 * second pause, then the no-internet route. Flag 1 always leads to login, whatever the sync
 * outcome.
 */
private suspend fun resolveSplashDestination(
    context: Context,
    onStatus: (String) -> Unit,
): String {
    // The flag is read on the IO dispatcher; any database error becomes null and is treated like
    // an unset flag.
    val startupFlag = withContext(Dispatchers.IO) {
        try {
            val db = SwposDbHelper.getInstance(context).readableDatabase
            getStartupFlag(db)
        } catch (e: Exception) {
            null
        }
    }
    // Any value other than 1, including null, sends the user to setup when online or to the
    // no-internet screen when offline.
    if (startupFlag != 1) {
        delay(SPLASH_BRAND_DELAY_MS)
        return if (ConnectivityHelper.isOnline(context)) {
            Screen.Api.route
        } else {
            Screen.NoInternet.route
        }
    }
    // True means a sync was attempted, even if it failed; false means it never started, so the
    // brand pause stands in for the time the sync would have taken.
    val syncedOk = tryStartupCatalogSync(context, onStatus)
    if (!syncedOk) {
        delay(SPLASH_BRAND_DELAY_MS)
    }
    return Screen.Login.route
}

private suspend fun tryStartupCatalogSync(
    context: Context,
    onStatus: (String) -> Unit,
): Boolean {
    // Offline or without a stored subdomain and key, it returns false before any status change.
    if (!ConnectivityHelper.isOnline(context)) return false
    val appContext = context.applicationContext
    return try {
        withContext(Dispatchers.IO) {
            val apiStore = ApiConfigStore(appContext)
            val subdomain = apiStore.getSubdomain()
            val apiKey = apiStore.getApiKey()
            if (subdomain.isNullOrBlank() || apiKey.isNullOrBlank()) return@withContext false
            // Status is posted only after the config check passes, so the syncing text never shows
            // when no sync will run.
            postStatus(onStatus, appContext.getString(R.string.splash_syncing))
            try {
                val runner = SyncRunner()
                val api = RetrofitFactory.create(subdomain)
                val db = SwposDbHelper.getInstance(appContext).writableDatabase
                val locationId = SessionStore(appContext).getLocationId()
                // The step callback ignores its first argument and turns the label into a
                // localized status line; the last callback does nothing.
                runner.runFrom(
                    0,
                    api,
                    apiKey,
                    db,
                    appContext,
                    locationId,
                    { _, label ->
                        postStatus(
                            onStatus,
                            appContext.getString(R.string.splash_syncing_step, syncStepLabel(appContext, label)),
                        )
                    },
                    { },
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Sync errors are logged and swallowed, and true is still returned, so startup
                // reaches login with whatever catalog is already stored.
                AppErrorLog.app("Startup catalog sync failed", e.message ?: e.javaClass.simpleName)
            }
            true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Handles failures outside the inner try, such as reading the stored config or opening the
        // database, and also reports true after logging.
        AppErrorLog.app("Startup catalog sync failed", e.message ?: e.javaClass.simpleName)
        true
    }
}

/**
 * Calls the callback directly when already on the main thread, otherwise posts it. Inside the IO
 * context above it always posts, so the status text changes on a later main-thread turn.
 */
private fun postStatus(onStatus: (String) -> Unit, text: String) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        onStatus(text)
    } else {
        mainHandler.post { onStatus(text) }
    }
}
